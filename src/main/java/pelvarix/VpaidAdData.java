package pelvarix;

/**
 * Adds the ad's uuid and the ad server's Pelvarix-Status answer. Both are null until set.
 */
public class VpaidAdData extends AdData {
	private String uuid = null;
	private String status = null;
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
