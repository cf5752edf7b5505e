/*
 * Common part of the MMS relay stand-ins in this package (not any carrier's code): a Relay whose accepted messages are
 * reported with the results 1000, 2005, 3004 (and the telcos SKT, KTF, LGT) in turn.
 */
package stubs.relay;

public abstract class MmsRelay extends Relay {

	MmsRelay() {
		super("1000", "2005", "3004");
	}
}
