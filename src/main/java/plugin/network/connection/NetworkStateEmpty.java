package plugin.network.connection;

/**
 * Type none, with no resources, so there is nothing to set up, release or refresh; used at start and
 * whenever there is no connection.
 */
public class NetworkStateEmpty extends NetworkState {
	public NetworkStateEmpty()
	{
		super(CONNECTIVE_TYPE_NONE);
	}
	
	public void Dispose() {}
	
	public void Init() {}
	
	public void Update() {}
}
