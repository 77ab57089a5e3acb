/*
 * A plain holder with public, mutable fields and no checks; StatusAdapter reads it.
 */
package lt.braverix.monimoto.connect;

/**
 * One row of the status or command list: the status it stands for, its texts and image.
 */
public class StatusItem {
  public MonimotoStatus state;
  public String text;
  public String description;
  /**
   * This is boxed, but StatusAdapter unboxes it, so any item that is shown needs an image.
   */
  public Integer imageId;
  public boolean isIssue;

  public StatusItem(MonimotoStatus state, String text, String description, Integer imageId, boolean isIssue) {
    this.state = state;
    this.text = text;
    this.description = description;
    this.imageId = imageId;
    this.isIssue = isIssue;
  }
}
