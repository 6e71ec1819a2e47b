/*
 * Links each transformer option id to the stylesheet resource paths it uses, and get finds an
 * option by its id. Entries with two paths list a usage-specific pre-generator stylesheet before a
 * shared sunburst or sankey generator. The DEFAULT options use that shared generator on its own.
 */
package net.obvavik.xmltools.xslt;

import net.obvavik.xmltools.transformer.TransformerOptionMapSingleton;

public enum XSLTTemplateOption {
    // usage specific
    USAGE_REPORT_TO_XML(TransformerOptionMapSingleton.OPTION_USAGE_REPORT_TO_XML,
            new String[] { "net/obvavik/xmltools/usage/xslt/xml-generator.xsl" }),
    USAGE_REPORT_TO_CSV(TransformerOptionMapSingleton.OPTION_USAGE_REPORT_TO_CSV,
            new String[] { "net/obvavik/xmltools/usage/xslt/csv-generator.xsl" }),
    /**
     * The pre-sunburst stylesheet comes first, ahead of the generic sunburst generator that
     * DEFAULT_XML_TO_SUNBURST also lists.
     */
    USAGE_REPORT_XPATHS_SUNBURST(TransformerOptionMapSingleton.OPTION_USAGE_REPORT_XPATH_TO_SUNBURST,
            new String[] { "net/obvavik/xmltools/usage/xslt/xpath-pre-sunburst-generator.xsl",
                    "net/obvavik/xmltools/xslt/sunburst-generator.xsl" }),
    USAGE_REPORT_LINK_TO_SANKEY(TransformerOptionMapSingleton.OPTION_USAGE_REPORT_LINK_TO_SANKEY,
            new String[] { "net/obvavik/xmltools/usage/xslt/link-pre-sankey-generator.xsl",
                    "net/obvavik/xmltools/xslt/sankey-generator.xsl" }),
    DEFAULT_XML_TO_SUNBURST(TransformerOptionMapSingleton.OPTION_DEFAULT_XML_TO_SUNBURST,
            new String[] { "net/obvavik/xmltools/xslt/sunburst-generator.xsl" }),
    DEFAULT_XML_TO_SANKEY(TransformerOptionMapSingleton.OPTION_DEFAULT_XML_TO_SANKEY,
            new String[] { "net/obvavik/xmltools/xslt/sankey-generator.xsl" });

    private final String id;

    private final String[] xslArray;

    private XSLTTemplateOption(String id, String[] xslArray) {
        this.id = id;
        this.xslArray = xslArray;
    }

    /**
     * Scans values() in declaration order and returns the first option whose id equals the
     * argument, or null when none matches.
     */
    public static XSLTTemplateOption get(String id) {
        XSLTTemplateOption template = null;

        for (XSLTTemplateOption option : values()) {
            if (option.getId().equals(id)) {
                template = option;
                break;
            }
        }
        return template;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the constant's own array, so a caller that changes an element changes the stylesheet
     * list for every later caller.
     */
    public String[] getXslArray() {
        return xslArray;
    }

}
