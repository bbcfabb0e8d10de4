package ru.galtatra.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;

/**
 * Диалог с окном кассира: запрос и ответ - элемент &lt;dialog&gt; с полями &lt;field id="N"&gt;
 */
public class GUIXmlDialog extends XMLCommon {

    private static final String ROOT_NODE_NAME = "dialog";

    private static final String END_TAG = "</" + ROOT_NODE_NAME + ">";

    private GUIXmlDialog() {
        super(ROOT_NODE_NAME);
    }

    /**
     * Пишет поля запроса кассиру в поток
     */
    public static void saToXmlDialog(OutputStream output, SAParam request) throws IOException {
        GUIXmlDialog dialog = new GUIXmlDialog();
        dialog.setHexFields(true);
        dialog.setSaParam(request);
        dialog.getXML().writeTo(output);
    }

    /**
     * Читает ответ окна кассира до конца элемента dialog (или конца потока) и кладет его поля в
     * response
     */
    public static void xmlToSA(InputStream input, SAParam response) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = input.read()) >= 0) {
            buffer.write(b);
            if (b == '>' && new String(buffer.toByteArray(), Utils.defaultCharset()).trim().endsWith(END_TAG)) {
                break;
            }
        }
        GUIXmlDialog dialog = new GUIXmlDialog();
        dialog.setSaParam(response);
        dialog.XMLToSA(new ByteArrayInputStream(buffer.toByteArray()), true);
    }
}
