package com.pelviza.dms;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;

/**
 * This class implements the methods of the FutureTask class.
 * The implemented methods allow the addition of commands to blocking queues.
 */
public class DeviceQueueingFuture extends FutureTask<Void> {
	private final DeviceCommandTarget task;
	private final BlockingQueue completionQueue;

	/**
	 * Constructor
	 *
	 * @param task The object that has the information to send to the device
	 * @param completionQueue The queue to put the task on when it is done.
	 */
	public DeviceQueueingFuture(DeviceCommandTarget task, BlockingQueue completionQueue) {
		// The single-argument FutureTask constructor takes a Callable, so the task is both the
		// work and the target handed back later.
		super(task);
		this.task = task;
		this.completionQueue = completionQueue;
	}

	/**
	 * Once the task is done, DeviceQueueingFuture puts it into the underlying queue.
	 */
	@Override
	protected void done() {
		// done() runs on normal completion, exception and cancellation alike, so every future
		// reaches the queue once. Consumers must call get() to learn the outcome.
		completionQueue.add(this);
	}

	/**
	 * Returns the device.
	 */
	public DeviceCommandTarget getDeviceTarget() {
		return task;
	}
}
