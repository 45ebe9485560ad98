// Stand-in for the database engine's SHACL sail.
package org.eclipse.rdf4j.sail.shacl;

import org.eclipse.rdf4j.sail.NotifyingSail;

public class GraphDBShaclSail extends ShaclSail {

    public GraphDBShaclSail(NotifyingSail baseSail) {
        super(baseSail);
    }
}
