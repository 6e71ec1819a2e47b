/*
 * Model of one document, identified by a Long URI id and ordered by it. Its metadata is filled in
 * field by field through setters. Two lists record links the document holds and links pointing at
 * it, with the link type left to the caller.
 */
package net.obvavik.xmltools.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A document known by its URI id, with its metadata and the links it holds and receives. Documents
 * are ordered by URI id; -1 marks a document whose id is unknown.
 *
 * @param <T> the link type
 */
public class Document<T> implements Serializable, Comparable<Document<T>> {

  /**
   * An explicit value keeps the serialized form from depending on a computed one.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Set only by the constructor; a null id makes compareTo throw NullPointerException.
   */
  private final Long uriid;

  private String docid;

  private String title;

  private String displaytitle;

  private String documentType;

  private String path;

  private String host;

  private String scheme;

  /**
   * Stays 0 until setPort is called.
   */
  private int port;

  private String description;

  private String created;

  private String mediatype;

  /**
   * Links that this document holds.
   */
  private final List<T> linkedWith = new ArrayList<>();

  /**
   * Links that point to this document.
   */
  private final List<T> linkedBy = new ArrayList<>();

  public Document(Long uriid) {
    this.uriid = uriid;
  }

  @Override
  public int compareTo(Document<T> o) {
    // Only ids count: ids 3 and 7 give a negative result, and an unknown id of -1 sorts before
    // both.
    return this.uriid.compareTo(o.getUriid());
  }

  public Long getUriid() {
    return uriid;
  }

  /**
   * Links are appended with no duplicate check, so a repeated link is kept twice.
   */
  public void addLinkedWith(T link) {
    linkedWith.add(link);
  }

  public void addLinkedBy(T link) {
    linkedBy.add(link);
  }

  /**
   * The live list is returned, so a caller's change alters this document.
   */
  public List<T> getLinkedWith() {
    return linkedWith;
  }

  public List<T> getLinkedBy() {
    return linkedBy;
  }

  public String getDocid() {
    return docid;
  }

  public void setDocid(String docid) {
    this.docid = docid;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDisplaytitle() {
    return displaytitle;
  }

  public void setDisplaytitle(String displaytitle) {
    this.displaytitle = displaytitle;
  }

  public String getDocumentType() {
    return documentType;
  }

  public void setDocumentType(String documentType) {
    this.documentType = documentType;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getScheme() {
    return scheme;
  }

  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public void setMediatype(String mediatype) {
    this.mediatype = mediatype;
  }

}
