/*
 * JAXB binds the terminalfunctionality XML root to this class through its field. Each
 * functionality child becomes one string in the list, in document order.
 */
package ru.galtatra.common.models;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Функциональный набор терминала из terminalfunctionality.xml:
 * &lt;terminalfunctionality&gt;&lt;functionality&gt;A&lt;/functionality&gt;...
 */
@XmlRootElement(name = "terminalfunctionality")
@XmlAccessorType(XmlAccessType.FIELD)
public class TerminalFunctionality {

    /**
     * Field access maps every repeated functionality element to one entry; no wrapper element is
     * expected around them.
     */
    @XmlElement(name = "functionality")
    private List<String> functionalities;

    /**
     * Returns the list held by the object itself, so changes a caller makes to it are seen by
     * every other holder.
     */
    public List<String> getFunctionalities() {
        return functionalities;
    }
}
