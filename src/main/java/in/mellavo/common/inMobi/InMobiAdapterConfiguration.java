package in.mellavo.common.inMobi;

/**
 * InMobi adapter configuration. MoPub is given only its class name (as a mediated and an
 * additional network) and creates it through the public no-arg constructor.
 */
public class InMobiAdapterConfiguration {
	public InMobiAdapterConfiguration() {
	}
}
