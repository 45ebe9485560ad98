// Stand-in for the SOML library's converter of GraphQL input values.
package com.zenvatra.models.query;

public interface InputValueConverter {
    Object convert(Object input);
}
