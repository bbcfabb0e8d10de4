/*
 * JAXB binding for one packet field element: the id and the hex flag are read from attributes and
 * the value from the element's text. The fields are bound directly, so the class has only getters
 * and is filled by unmarshalling.
 */
package ru.galtatra.xml.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Поле пакета в XML: &lt;field id="N" hex="true"&gt;значение&lt;/field&gt;
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "hex")
    private boolean hex;

    @XmlValue
    private String value;

    public int getId() {
        return id;
    }

    public boolean isHex() {
        return hex;
    }

    public String getValue() {
        return value;
    }
}
