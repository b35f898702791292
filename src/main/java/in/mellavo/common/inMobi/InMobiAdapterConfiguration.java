package in.mellavo.common.inMobi;

/**
 * InMobi adapter configuration. MoPub is given only its class name (as a mediated and an
 * additional network).
 */
public class InMobiAdapterConfiguration {
}
