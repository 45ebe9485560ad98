// Stand-in for the SOML library's schema parser.
package com.zenvatra.models;

import com.zenvatra.models.yaml.YamlParseException;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.reader.ReaderException;

public class SomlSchemaParser {

    @SuppressWarnings("unchecked")
    public SomlSchema parse(String yaml) {
        Object document;
        try {
            document = new Yaml().load(yaml);
        } catch (ReaderException e) {
            throw new ValidatingException(ValidatingException.report(e.getMessage()), e);
        } catch (YAMLException e) {
            throw new ValidatingException(ValidatingException.report(e.getMessage()),
                    new YamlParseException(e.getMessage(), e));
        }
        if (!(document instanceof Map<?, ?> map)) {
            throw new ValidatingException("SOML schema must be a YAML map");
        }
        return new SomlSchema(yaml, (Map<String, Object>) map);
    }

    /**
     * The raw id of the YAML, or null when there is none or the text is no YAML map.
     */
    public static String getId(String yaml) {
        try {
            return new Yaml().load(yaml) instanceof Map<?, ?> map && map.get("id") != null ? map.get("id").toString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
