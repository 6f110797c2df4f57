// Host part of the Robolectric runs (as Robolectric is the device): Android's SAX parser reports each element's local
// name, the JDK's does so only when namespace-aware. SAXParserFactory.newInstance() gives this factory in tests
// (META-INF/services), so the app's handlers read element names as they do on a device.
package host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * SAXParserFactory that hands every parser and feature request to a JDK factory set to
 * namespace-aware.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance takes the JDK's built-in factory; newInstance would find this class again
     * through the service file and recurse.
     */
    private final SAXParserFactory delegate = SAXParserFactory.newDefaultInstance();

    public AndroidSAXParserFactory() {
        // Namespace awareness is what makes the JDK parser fill in each element's localName.
        delegate.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return delegate.newSAXParser();
    }

    /**
     * Features go to the delegate, so they hold for the parsers newSAXParser builds from it.
     */
    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        delegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return delegate.getFeature(name);
    }
}
