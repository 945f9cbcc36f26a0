package fm.audiobox.services;

/**
 * A sync service, started by StaticAudioBox.initApplication for an enabled namespace.
 */
public interface IService {

	public enum ServiceType { itunes, folder_watcher }

	public String getServiceName();

	public void start();

	/**
	 * Stops the job and releases the database.
	 */
	public void stop();

}
