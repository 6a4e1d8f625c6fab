package unnamed;

import java.util.TimerTask;

/**
 * Scheduled by PagedItemList.showPage while a page loads: once the requested page has arrived it
 * stops the polling and shows that page.
 */
final class ViewerTask extends TimerTask {
	private final PagedItemList list;
	private final int pageId;

	ViewerTask(PagedItemList list, int pageId) {
		this.list = list;
		this.pageId = pageId;
	}

	public final void run() {
		try {
			if (list.indexOfPage(pageId) >= 0) {
				list.cancelTimers();
				list.loadPageItems(pageId, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
