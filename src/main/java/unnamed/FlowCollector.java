package unnamed;

/**
 * Collects the elements of a flow; a FlowAbortException names the one that stopped it.
 */
public interface FlowCollector {
}
