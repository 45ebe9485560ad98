// Stand-in for the SOML library's RDF4J input value converter.
package com.zenvatra.sparql;

import com.zenvatra.models.query.InputValueConverter;
import org.eclipse.rdf4j.model.util.Values;

public class Rdf4jInputValueConverter implements InputValueConverter {

    @Override
    public Object convert(Object input) {
        return Values.literal(input);
    }
}
