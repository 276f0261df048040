package plugin.network.connection;

/**
 * Type 0 with no resources, so there is nothing to set up, release or refresh; used at start and
 * whenever there is no connection.
 */
public class NetworkStateEmpty extends NetworkState {
	public NetworkStateEmpty()
	{
		super(0);
	}
	
	public void Dispose() {}
	
	public void Init() {}
	
	public void Update() {}
}
