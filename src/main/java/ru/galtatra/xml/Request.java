package ru.galtatra.xml;

import java.io.InputStream;

import ru.galtatra.protocol.sa.SAParam;

/**
 * Запрос клиента: &lt;request&gt; с полями &lt;field id="N"&gt; и параметрами подключения
 */
public class Request extends XMLCommon {

    private static final String ROOT_NODE_NAME = "request";

    public Request() {
        super(ROOT_NODE_NAME);
    }

    /**
     * @return поля пакета из XML запроса; пустые, если полей нет
     * @throws Exception при ошибке разбора XML
     */
    public SAParam getSAParam(InputStream input) throws Exception {
        XMLToSA(input, true);
        return getSaParam();
    }
}
