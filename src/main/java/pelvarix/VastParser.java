/*
 * Pulls the fields of a VAST XML document into a VastAd. parse opens an Android pull parser on the
 * stored stream, moves to the first start tag and hands control to parseVast. parseVast walks
 * events until the closing VAST tag or the end of the document, sending each known element to a
 * reader that records its text or attributes on the VastAd. The text readers consume an element
 * through its end tag, so the main loop's next() carries on after it. The stream is closed when
 * parse finishes, so each instance can be parsed only once.
 */
package pelvarix;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastParser {
    // We don't use namespaces
    private static final String namespace = null;

    /**
     * The stream is read once by parse and closed there, whether parsing succeeds or throws.
     */
    private InputStream inputStream = null;

    public VastParser(String vast) {
        try {
            Logger.verbose("VASTUtility", "vastStr : " + vast);
            // The text is turned into UTF-8 bytes, and parse then lets the parser detect the
            // encoding from the stream.
            inputStream = new ByteArrayInputStream(vast.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    public VastParser(InputStream inputStream) {
        // The caller hands over ownership of the stream, since parse closes it.
        this.inputStream = inputStream;
    }

    /**
     * 注意: current event must be START_TAG when invoke this method
     */
    private String readTextByTag(XmlPullParser parser, String tagType) throws IOException, XmlPullParserException {
        Logger.verbose("VASTUtility", "readTextByTag(" + tagType + ") invoked!!");
        String text;

        // A null namespace in require skips the namespace check, so only the event type and tag
        // name must match.
        parser.require(XmlPullParser.START_TAG, namespace, tagType);

        // The parser ends on the element's END_TAG. If the element holds a child tag, as in
        // <Impression><x/></Impression>, the second require throws XmlPullParserException.
        text = readText(parser);

        Logger.verbose("VASTUtility", ">>>>>" + text + "<<<<<");

        parser.require(XmlPullParser.END_TAG, namespace, tagType);

        return text.trim();
    }

    /**
     * 注意: current event must be START_TAG when invoke this method
     */
    private void readMediaFile(XmlPullParser parser, VastAd vastAd) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "MediaFile");
        // Attributes must be read before readTextByTag, because it moves the parser off the
        // START_TAG. Missing attributes stay null, and present ones are trimmed before being
        // stored.
        String delivery = parser.getAttributeValue(null, "delivery");
        String width = parser.getAttributeValue(null, "width");
        String height = parser.getAttributeValue(null, "height");
        String apiFramework = parser.getAttributeValue(null, "apiFramework");

        String url = readTextByTag(parser, "MediaFile");
        Logger.debug("VASTUtility", "MediaFile.delivery : " + delivery);
        Logger.debug("VASTUtility", "MediaFile.width : " + width);
        Logger.debug("VASTUtility", "MediaFile.height : " + height);
        Logger.debug("VASTUtility", "MediaFile.url : " + url);
        Logger.debug("VASTUtility", "MediaFile.apiFramework : " + apiFramework);

        delivery = (delivery != null) ? delivery.trim() : null;
        width = (width != null) ? width.trim() : null;
        height = (height != null) ? height.trim() : null;
        apiFramework = (apiFramework != null) ? apiFramework.trim() : null;

        vastAd.addMediaFile(delivery, width, height, url, apiFramework);
    }

    /**
     * 注意: current event must be START_TAG when invoke this method
     */
    private void readVastVersion(XmlPullParser parser, VastAd vastAd) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "VAST");
        // A missing version attribute is passed on as null.
        String version = parser.getAttributeValue(null, "version");
        Logger.debug("VASTUtility", "version : " + version);
        vastAd.setVastVersion(version);
    }

    /**
     * 注意: current event must be START_TAG when invoke this method
     */
    private void readCreative(XmlPullParser parser, VastAd vastAd) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Creative");
        // These attributes are read only for the log; nothing is stored in vastAd.
        String apiFramework = parser.getAttributeValue(null, "apiFramework");
        String id = parser.getAttributeValue(null, "id");
        Logger.debug("VASTUtility", "Creative.apiFramework(" + id + ") : " + apiFramework);
    }

    /**
     * 注意: current event must be START_TAG when invoke this method
     */
    private void readTracking(XmlPullParser parser, VastAd vastAd) throws IOException, XmlPullParserException {
        Logger.verbose("VASTUtility", "readAndAddTracking invoked!!");

        parser.require(XmlPullParser.START_TAG, namespace, "Tracking");
        // event and offset are null when absent; otherwise they are trimmed and passed with the
        // URL to addTrackingEvent.
        String event = parser.getAttributeValue(null, "event");
        String offset = parser.getAttributeValue(null, "offset");

        String url = readTextByTag(parser, "Tracking");

        Logger.debug("VASTUtility", "event : " + event);
        Logger.debug("VASTUtility", "offset : " + offset);
        Logger.debug("VASTUtility", "url : " + url);

        event = (event != null) ? event.trim() : null;
        offset = (offset != null) ? offset.trim() : null;

        vastAd.addTrackingEvent(event, offset, url);
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element such as <Error></Error>, next() returns END_TAG, so "" is returned
        // with the parser already on the end tag. next() reports CDATA as TEXT, so a URL wrapped
        // in CDATA is read the same way as plain text.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result.trim();
    }

    /**
     * 注意: current event must be START_TAG when invoke this method
     */
    private VastAd parseVast(XmlPullParser parser, VastAd vastAd) throws IOException, XmlPullParserException {
        boolean isEndOfVast = false;
        // The walk starts from the current event, the root START_TAG, so the opening VAST element
        // itself is handled.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && !isEndOfVast) {
            switch(eventType) {
                case XmlPullParser.START_DOCUMENT:
                    Logger.debug("VASTUtility", "START_DOCUMENT encountered!!");
                    break;
                case XmlPullParser.START_TAG:
                    Logger.debug("VASTUtility", "START_TAG(" + parser.getName() + ") encountered!!");
                    // Unlisted tags fall to default; their children are still visited, because the
                    // loop keeps calling next() through the whole tree.
                    switch(parser.getName()) {
                        case "VAST":
                            readVastVersion(parser, vastAd);
                            break;
                        case "InLine":
                            vastAd.end();
                            break;
                        case "Creative":
                            readCreative(parser, vastAd);
                            break;
                        case "VASTAdTagURI":
                            vastAd.setAdTagUri(readTextByTag(parser, "VASTAdTagURI"));
                            break;
                        case "Error":
                            vastAd.addErrorUrl(readTextByTag(parser, "Error"));
                            break;
                        case "Impression":
                            vastAd.addImpressionUrl(readTextByTag(parser, "Impression"));
                            break;
                        case "Duration":
                            vastAd.setDuration(readTextByTag(parser, "Duration"));
                            break;
                        case "ClickTracking":
                            vastAd.addClickUrl(readTextByTag(parser, "ClickTracking"));
                            break;
                        case "ClickThrough":
                            vastAd.setClickThroughUrl(readTextByTag(parser, "ClickThrough"));
                            break;
                        case "MediaFile":
                            readMediaFile(parser, vastAd);
                            break;
                        case "Tracking":
                            readTracking(parser, vastAd);
                            break;
                        default:
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    Logger.debug("VASTUtility", "END_TAG(" + parser.getName() + ") encountered!!");
                    // Stopping at the closing VAST tag means nothing after it is read; the same
                    // vastAd that was passed in is returned.
                    if ("VAST".equals(parser.getName())) {
                        isEndOfVast = true;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return vastAd;
    }

    public VastAd parse(VastAd vastAd) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names come through unchanged, so a tag
            // written ns:Impression does not match "Impression".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the XML declaration or the byte order
            // mark.
            parser.setInput(inputStream, null);

            // nextTag skips leading whitespace, and next() does not report comments or
            // declarations, so the parser lands on the root tag; any other leading text throws
            // XmlPullParserException.
            parser.nextTag();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    return parseVast(parser, vastAd);
                }
                parser.next();
            }

            // When no start tag is found, a new VastAd is returned rather than the one passed in.
            return new VastAd();
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            inputStream.close();
        }
    }
}
