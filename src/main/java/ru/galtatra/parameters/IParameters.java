package ru.galtatra.parameters;

import java.util.Map;

/**
 * Программные настройки, заполняемые из пар "имя параметра - значение"
 */
public interface IParameters {

    void fill(Map<String, String> map);
}
