// A small replacement of ksoap2's SoapObject, written from this app's callers: a named element with
// ordered properties, built for requests (addProperty) and read from responses (getProperty).
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

    final String namespace;
    final String name;
    final ArrayList<String> propertyNames = new ArrayList<String>();
    final ArrayList<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    int getPropertyCount() {
        return propertyValues.size();
    }

    /** name{prop=value; ...}, e.g. "anyType{}" for an empty element. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
