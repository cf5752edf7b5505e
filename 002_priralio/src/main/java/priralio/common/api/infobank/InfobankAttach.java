/*
 * Pairs an attachment's file name with its full file path and does no validation. Both fields stay
 * null after the no-argument constructor.
 */
package priralio.common.api.infobank;

public class InfobankAttach {
	 private String attachFileName;
	  private String fullFilePath;

	  public InfobankAttach()
	  {
	  }

	  public InfobankAttach(String attachFileName, String fullFilePath)
	  {
	    this.attachFileName = attachFileName;
	    this.fullFilePath = fullFilePath;
	  }

	  public String getAttachFileName()
	  {
	    return this.attachFileName;
	  }

	  public void setAttachFileName(String attachFileName) {
	    this.attachFileName = attachFileName;
	  }

	  public String getFullFilePath() {
	    return this.fullFilePath;
	  }

	  public void setFullFilePath(String fullFilePath) {
	    this.fullFilePath = fullFilePath;
	  }

	  /**
	   * A field that was never set prints as "null".
	   */
	  public String toString() {
	    return "attach [attachFileName=" + this.attachFileName + ", fullFilePath=" + this.fullFilePath + "]";
	  }

}
