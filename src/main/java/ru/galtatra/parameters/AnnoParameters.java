package ru.galtatra.parameters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Описание поля настроек: имя параметра в файле настроек, тип значения, показ в окне настроек и
 * порядок в нем
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AnnoParameters {

    /**
     * Группы окна настроек, в порядке показа
     */
    enum PARAM_ORDER {
        HIGHEST, PARAM_DEPENDENT, NORMAL
    }

    String name();

    String type() default "Integer";

    boolean show() default true;

    PARAM_ORDER order() default PARAM_ORDER.NORMAL;
}
