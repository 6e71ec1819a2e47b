package net.obvavik.xmltools.util;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A default handler for phase one processor to identify each prefixMapping used within a document.
 */
public class Reporter extends DefaultHandler {

    protected Map<String, String> prefixMappings = new HashMap<String, String>();

    private int nsIndex = 0;

    private boolean useStoredPrefixes = false;

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java .lang.String, java.lang.String)
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Check that the namespace was not previously mapped
        if (!this.prefixMappings.containsKey(uri)) {
            // Map the namespace
            if ("".equals(prefix)) {
                this.prefixMappings.put(uri, "p" + nsIndex);
                nsIndex++;
                useStoredPrefixes = true;
            } else {
                this.prefixMappings.put(uri, prefix);
            }
        } else {
            // A URI mapped again may carry a different prefix, so from then on names are rebuilt
            // from the stored prefixes.
            useStoredPrefixes = true;
        }
    }

    public Map<String, String> getPrefixMappings() {
        return prefixMappings;
    }

    protected String getName(String namespaceURI, String localName, String qName) {

        // Unqualified names and documents without prefix conflicts keep the qName as written.
        if (useStoredPrefixes && !namespaceURI.equals("")) {
            return this.prefixMappings.get(namespaceURI) + ":" + localName;
        }
        return qName;
    }
}
