/*
 * JAXB binding for the response root element: repeated field children are collected into fields,
 * and an errorcode child into errorCode, which stays null when there is no such element.
 */
package ru.galtatra.xml.models;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ответ сервиса в XML: &lt;response&gt; с полями или кодом ошибки
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseModel {

    @XmlElement(name = "field")
    private List<Field> fields;

    @XmlElement(name = "errorcode")
    private String errorCode;

    public List<Field> getFields() {
        return fields;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
