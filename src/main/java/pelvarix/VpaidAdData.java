package pelvarix;

/**
 * Adds the script and resource locations a VPAID ad needs. Both are null until set.
 */
public class VpaidAdData extends AdData {
	private String scriptUrl = null;
	private String resourceUrl = null;
	public String getScriptUrl() {
		return scriptUrl;
	}
	public void setScriptUrl(String scriptUrl) {
		this.scriptUrl = scriptUrl;
	}
	public String getResourceUrl() {
		return resourceUrl;
	}
	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}
}
