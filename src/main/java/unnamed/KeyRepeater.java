/*
 * A background thread repeats scrolling while a key is held. press records the key's game action,
 * and release clears it only if it is the same action. run calls canvas.scrollByKey about every 5
 * ms until stopRepeating sets the flag.
 */
package unnamed;

final class KeyRepeater extends Thread{
	private final ImageCanvas canvas;
	private volatile boolean stopped;
	private volatile int gameAction;

	KeyRepeater(ImageCanvas canvas) {
		this.canvas = canvas;
		this.stopped = false;
	}

	public final synchronized void stopRepeating() {
		this.stopped = true;
	}

	public final void run() {
		while (!stopped) {
			// Spins with yield rather than blocking while no action is held.
			while (!stopped && gameAction == 0) {
				Thread.yield();
			}

			synchronized (this) {
				try {
					Thread.sleep(5L);
				} catch (InterruptedException ignore) {
				}
			}

			canvas.scrollByKey(gameAction);
		}
	}

	public final synchronized void press(final int keyCode) {
		this.gameAction = this.canvas.getGameAction(keyCode);
	}

	public final synchronized void release(final int keyCode) {
		if (this.canvas.getGameAction(keyCode) == this.gameAction){
			this.gameAction = 0;
		}
	}



}
