package net.obvavik.xmltools.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A ObvaVik Link.
 * 
 */
public class Link implements Serializable, Comparable<Link> {

  /**
   * Codes for targetType. A link whose type was never set holds '\0', which matches none of them.
   */
  public static final char TYPE_IMAGE = 'i';
  public static final char TYPE_PSML = 'p';
  public static final char TYPE_DOC = 'd';

  /**
   * As per requirement for <code>Serializable</code>.
   */
  private static final long serialVersionUID = 2L;

  /**
   * Target document.
   */
  private Document<Link> target;

  /**
   * The link id.
   */
  private String linkId;

  /**
   * The link title attribute.
   */
  private String linkTitle;

  /**
   * The URI title of the link.
   */
  private String linkUriTitle;

  /**
   * The XRef attribute title attribute.
   */
  private String linkExtraTitle;

  /**
   * The xref-reverse attribute.
   */
  private Boolean reverse; // Boolean value, null means the metadata don't provide the xref-reverse attribute

  /**
   * The xref's type, typically psml for links and image for images.
   */
  private char targetType;

  /**
   * The element that this link is connecting.
   */
  private String element;
  
  /**
   * The owner of this link.
   */
  private Document<Link> owner;
  
  /**
   * The link XRef attribute.
   */
  private String linkXRef;
  
  /**
   * The link type.
   */
  private String linkType;

  /**
   * The XPath location inside the owner document representing this link.
   */
  private String xpath;

  /**
   * The extra attributes didn't mentioned above.
   */
  private Map<String, String> extraAttributes;

  /**
   * Constructor. 
   * 
   * @param target The document pointed by this link. 
   * @param owner The document owning this link.
   */
  public Link(Document<Link> target, Document<Link> owner) {
    super();
    this.target = target;
    this.owner = owner;
    // The map always exists, so adding or reading extra attributes never meets a null map.
    this.setExtraAttributes(new HashMap<String, String>());
  }

  /**
   * @return The title attribute.
   */
  public String getLinkTitle() {
    return this.linkTitle;
  }

  /**
   * @param title The title to set.
   */
  public void setLinkTitle(String title) {
    this.linkTitle = title;
  }

  /**
   * @return The URI title.
   */
  public String getLinkUriTitle() {
    return this.linkUriTitle;
  }

  /**
   * @param title The URI title to set.
   */
  public void setLinkUriTitle(String title) {
    this.linkUriTitle = title;
  }

  /**
   * @return The extra title attribute (i.e. the xref name).
   */
  public String getLinkExtraTitle() {
    return this.linkExtraTitle;
  }

  /**
   * @param title The extra title (i.e. the xref name).
   */
  public void setLinkExtraTitle(String title) {
    this.linkExtraTitle = title;
  }

  /**
   * @return The reverse attribute.
   */
  public Boolean getReverse() {
    return this.reverse;
  }

  /**
   * @param reverse The reverse attribute to set.
   */
  public void setReverse(Boolean reverse) {
    this.reverse = reverse;
  }

  public String getElement() {
    return this.element;
  }

  public void setElement(String element) {
    this.element = element;
  }

  /**
   * @return The target document.
   */
  public Document<Link> getTarget() {
    return this.target;
  }

  /**
   * @param target The target document to set.
   */
  public void setTarget(Document<Link> target) {
    this.target = target;
  }

  /**
   * @return The owner document.
   */
  public Document<Link> getOwner() {
    return this.owner;
  }

  /**
   * @param owner The owner document to set.
   */
  public void setOwner(Document<Link> owner) {
    this.owner = owner;
  }

  /**
   * @return The XRef attribute
   */
  public String getLinkXRef() {
    return linkXRef;
  }
  
  /**
   * @param linkXRef the XRef attribute
   */
  public void setLinkXRef(String linkXRef) {
    this.linkXRef = linkXRef;
  }

  public char getTargetType() {
    return targetType;
  }

  public void setTargetType(char targetType) {
    this.targetType = targetType;
  }

  /**
   * @return The link type
   */
  public String getLinkType() {
    return linkType;
  }
  
  /**
   * @param linkType the link type
   */
  public void setLinkType(String linkType) {
    this.linkType = linkType;
  }

  protected Map<String, String> getExtraAttributes() {
    return extraAttributes;
  }
  
  private void setExtraAttributes(Map<String, String> extraAttributes) {
    this.extraAttributes = extraAttributes;
  }

  public void addExtraAttribute(String name, String value) {
    this.getExtraAttributes().put(name, value);
  }
  
  public String getExtraAttribute (String name) {
    return this.getExtraAttributes().get(name);
  }
  
  /**
   * This is the map's live entry view, so removing an entry here also removes it from the link.
   */
  public Set<Map.Entry<String, String>> getExtraAttributeEntry() {
    return this.getExtraAttributes().entrySet();
  }

  public String getXpath() {
    return xpath;
  }

  public void setXpath(String xpath) {
    this.xpath = xpath;
  }

  public String getLinkId() {
    return linkId;
  }

  public void setLinkId(String linkId) {
    this.linkId = linkId;
  }

  /**
   * Compares this link against another one.
   * 
   * The following rules are applied (in this order)
   * - compare the uriid of the target document ;
   * - compare the xref reverse attributes, the one 'reversed' is first ;
   * - compare the uriid of the owner document ;
   *     
   * @param o the link to compare.
   * @return the result of the comparation, -1 when 'o' is null
   */
  @Override
  public int compareTo(Link o) {
    // Stays -1 when o is null, or when the targets differ and the target is not Comparable.
    int comparation = -1;

    if (o != null) {
      // Links with the same target uriid are ordered by reverse flag, then by owner uriid.
      if (this.getTarget().getUriid().equals(o.getTarget().getUriid())) {
        // A null reverse flag counts as not reversed, so the owner comparison runs when both
        // links are reversed or both are not.
        if (Boolean.TRUE.equals(this.getReverse()) == Boolean.TRUE.equals(o.getReverse())) {
          comparation =  this.getOwner().getUriid().compareTo(o.getOwner().getUriid());
        } else {
          // Reaching here means the flags differ, and the reversed link sorts first.
          comparation = Boolean.TRUE.equals(this.getReverse()) ? -1 : 1;
        }
      } else {
        // Different targets are ordered by the target documents' own compareTo.
        if (this.getTarget() instanceof Comparable) {
          comparation =  this.getTarget().compareTo(o.getTarget());
        }
      }
    }

    return comparation;
  }

}
