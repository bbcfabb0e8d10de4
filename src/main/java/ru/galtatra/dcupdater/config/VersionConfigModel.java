/*
 * Reads a small XML config into one record of three public string fields: Version, Path and Name.
 * parse expects the document element to be named Root and reads those three children straight from
 * it. It uses readTag for text and skip for any other subtree, and each helper leaves the parser
 * on the end tag of the element it was given. readVersionList reads a second layout, a Root that
 * holds several version elements, each read the same way.
 */
package ru.galtatra.dcupdater.config;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionConfigModel {

    public String Version;
    public String Path;
    public String Name;



    /**
     * A null namespace makes require skip the namespace check, so tags match on their name alone.
     */
    private static final String ns = null;


    private VersionConfigModel(String version, String path, String name) {
        Version = version;
        Path = path;
        Name = name;

    }


    public static VersionConfigModel parse(InputStream input)  {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the stream, and nextTag then moves
            // past the prolog to the first start tag.
            parser.setInput(input, null);
            parser.nextTag();
            // The root element itself is read as the record, so a document whose root is not named
            // Root fails require.
            return readVersion(parser, "Root");
        } catch (XmlPullParserException | IOException e) {
            // a malformed or unreadable config yields null
        } finally {
            try {
                // Runs on success and on failure alike, so the caller's stream is always closed
                // after a parse.
                input.close();
            } catch (IOException e) {
                // closing failure is ignored
            }
        }
        return null;
    }

    private List readVersionList(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<VersionConfigModel> entries = new ArrayList<VersionConfigModel>();
        parser.require(XmlPullParser.START_TAG, ns, "Root");
        // The loop stops at the first END_TAG met at this level, which is the end of Root, because
        // readVersion or skip consumes each child fully.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Collects each version tag
            if (name.equals("version")) {
                entries.add(readVersion(parser, name));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    private static VersionConfigModel readVersion(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);

        String version = null;
        String path = null;
        String name = null;
        // Children may come in any order; a missing one stays null, and when a name repeats the
        // last value wins.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals("Version")) {
                version = readTag(parser, tag);
            } else if (tag.equals("Path")) {
                path = readTag(parser, tag);
            } else if (tag.equals("Name")) {
                name = readTag(parser, tag);
            } else {
                skip(parser);
            }
        }

        return new VersionConfigModel(version, path, name);
    }

    /**
     * Извлекает текст в теге
     */
    private static String readTag(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        // If the element holds a child element, readText returns an empty string and leaves the
        // parser on that child, so the END_TAG check then throws.
        String tag = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tagName);
        return tag;
    }

    /**
     * Читает текст тега, пустая строка если текста нет
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Empty elements such as <Path/> or <Path></Path> reach END_TAG here and give an empty
        // string; after text, nextTag moves to the end tag and throws if another element follows.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Пропускает неинтересующие теги
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting so the whole subtree is consumed: for <a><b/></a> the depth goes 1, 2, 1,
        // 0 and stops on the end tag of a, so the caller's next call to next moves past the
        // subtree.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
