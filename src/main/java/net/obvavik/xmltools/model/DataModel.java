package net.obvavik.xmltools.model;

/**
 * The data a handler gathers while parsing: a title and the counts of files parsed and elements
 * found. Handlers' models extend it and are created by reflection, so it keeps a public no-argument
 * constructor.
 */
public class DataModel {

  private String title;

  /**
   * Counts start at 0 and only ever grow; nothing here resets them, so a model counts across every
   * file it is given.
   */
  private int nbOfFilesParsed;

  private int nbOfElements;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getNbOfFilesParsed() {
    return nbOfFilesParsed;
  }

  public void incrementFilesParsed() {
    nbOfFilesParsed++;
  }

  public int getNbOfElements() {
    return nbOfElements;
  }

  public void incrementNbOfElements() {
    nbOfElements++;
  }

}
