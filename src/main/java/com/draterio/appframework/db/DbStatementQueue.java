package com.draterio.appframework.db;

import java.util.LinkedList;

/**
 * List of operations that should be performed sequentially on the database. 
 */
final class DbStatementQueue {
	private LinkedList<DbStatementContainer> queue = new LinkedList<DbStatementContainer>();

	/**
	 * Queue a {@link DbStatementContainer} for serialized execution
	 * 
	 * @param operation
	 * @param pos If -1 add first
	 */
	synchronized void addOperation(DbStatementContainer operation, int pos) {
		synchronized (queue) {
			if (operation != null) {
				if (pos != -1) {
					queue.addLast(operation);
				} else {
					queue.addFirst(operation);
				}
			}
			/* notify the waiting polling loops that something has arrived; each checks for its own tx */
			queue.notifyAll();
		}
	}

	/**
	 * Return the first operation in the queue (i.e. the oldest element)
	 * 
	 * Will block until an operation is avaliable
	 * 
	 * @param txId If not null remove the oldest operation for this tx, null for first regardless of tx
	 */
	DbStatementContainer getFirstOperation(String txId) throws InterruptedException {

		DbStatementContainer dbc = null;

		synchronized (queue) {

			// Loops because a wake-up does not mean a matching operation exists: another tx's
			// operation or a spurious wake-up sends it back to wait.
			while (dbc == null) {
				/* spin */

				if (txId != null) {
					/* Search for an operation for the requested tx */

					int size = queue.size();
					for (int i = 0; i < size; i++) {
						// Takes the oldest operation of this tx only; operations of other tx stay
						// queued in their order.
						if (txId.equals(queue.get(i).txId)) {
							dbc = queue.remove(i);
							break;
						}
					}

				} else if (queue.size() > 0) {
					dbc = queue.removeFirst();
				}

				if (dbc == null) {
					/* No operation found with the requested tx, or no operation in the queue at all, wait */
					queue.wait();
				}
			}

			return dbc;
		}
	}
}
