/*
 * Keeps a paged cache of list items in one flat Vector, with three parallel Vectors holding each
 * loaded page's id, start offset and item count; ids stay ascending but offsets need not. showPage
 * serves a loaded page at once through loadPageItems, or shows the shared loading screen and
 * starts a ViewerTask poll through reload. addItems, insertItems and insertPage place arriving
 * items into pages, while removeItem and removePage take them out and shift later offsets.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;

public class PagedItemList {
	
	/**
	 * Flat store; page entry i covers items from pageOffsets[i] up to pageOffsets[i] +
	 * pageLengths[i].
	 */
	private Vector items;
	/** 页ID (mail-id)*/
	private Vector pageIds;
	/** 页起始位置*/
	private Vector pageOffsets;
	/** 页大小*/
	Vector pageLengths;
	/** 每页(mail)大小*/
	public int pageSize;
	/**
	 * Not assigned in this class; it bounds moveToLast and moveToNext, and in removeItem it
	 * decides whether a page is the final one.
	 */
	public int pageCount;
	/** 当前页ID*/
	int currentPage;	
	private int refreshInterval; // 页面刷新间隔
	public int loadCount;
	/**
	 * Shared by every instance; showLoading replaces it, and hideLoading stops its timer and
	 * clears it.
	 */
	static WaitForm loadingScreen;
	/**
	 * Created together with timer by showPage for an unloaded page, and cleared together by
	 * cancelTimers.
	 */
	private TimerTask pageTask;
	private Timer timer;	
	/**
	 * The page asked for by reload; loadPageItems sets it back to -1 once a loaded page has been
	 * joined.
	 */
	int requestedPage;
	
	public PagedItemList() {
		// -1 means no page is shown yet, so moveToFirst does not treat page 0 as already current.
		currentPage = -1;
		requestedPage = -1;
		pageSize = 1; // 分页大小
		loadCount = 0;
		items = new Vector();
		pageIds = new Vector();
		pageOffsets = new Vector();
		pageLengths = new Vector();
		refreshInterval = 1000;
	}

	/**
	 * Moves pageSize items from the front of items_ into the page, registering the page first when
	 * absent; a new page takes fewer when fewer are left. items_ is consumed.
	 */
	private void insertItems(int pageId, int offsetInPage, Vector items_) {
		// Example with pageSize 2 and pages 0 and 1 at offsets 0 and 2: insertItems(0, 0, [a, b])
		// puts a and b at items 0 and 1, renumbers the old pages to 1 and 2 at offsets 2 and 4,
		// and registers the new block as page 0 at offset 0 with length 2.
		boolean boolPageExist = false;
		int index = indexOfPage(pageId);
		// offset在页中是从0开始的
		int offset = items.size();
		// For a new page the block goes at the end of items, so no existing offset moves.
		int length = pageSize;
		
		// 页未找到，但是又不是页开始
		if (index < 0 && offsetInPage != 0)
			return;	
			
		if (index >= 0) { // 页面已存在
			offset = ((Integer)pageOffsets.elementAt(index)).intValue();
			length = ((Integer)pageLengths.elementAt(index)).intValue();
			boolPageExist = true;
		} 
		
		if (index < 0) { // 页面不存在（如手工摊平）, 
			int i = 0;
			// Keeps pageIds ascending: the new entry goes after every id that is not greater than
			// pageId.
			while (i < pageIds.size() && ((Integer)pageIds.elementAt(i)).intValue() <= pageId) // 定位于恰当的页插入位置
				i++;	
			index = i; 
			pageIds.insertElementAt(new Integer(pageId), index);
			pageOffsets.insertElementAt(new Integer(offset), index);
			// The length is capped by what items_ holds, so a short final batch makes a short
			// page.
			pageLengths.insertElementAt(new Integer(Math.min(length, items_.size())), index);
		}
		
		// 页面大小要满足（应当与pageSize相等）
		if (boolPageExist && items_.size() < pageSize)
			return;
		
		// 批处理设置
		for (int i = 0; i < pageSize && items_.size() > 0; i++) {
			items.insertElementAt(items_.elementAt(0), offset + offsetInPage);
			items_.removeElementAt(0); 
			offsetInPage++; 
		}
		
		// 更新位置id (这个 i的起点问题一定要注意）
		int i = index + (boolPageExist ? 0: 1);
		while (i < pageIds.size()) {
			int tmp = ((Integer)pageIds.elementAt(i)).intValue();
			tmp++;
			pageIds.setElementAt(new Integer(tmp), i);
			i++;
		}
		
		// 页尾插入
		if (!boolPageExist) 
			return;

		// 更新页位置偏移
		for (i = 0; i < pageOffsets.size(); i++) {
			int tmp = ((Integer)pageOffsets.elementAt(i)).intValue();
			// offset <= tmp，而不是 offset < tmp
			if (offset <= tmp) {
				// Pages starting at or after the insertion point, including the displaced old
				// page, move down by the pageSize items just inserted.
				tmp = tmp +pageSize;
				pageOffsets.setElementAt(new Integer(tmp), i);
			}
		}	
		
		// 页尾插入
		pageIds.insertElementAt(new Integer(pageId), index);
		// The new entry goes at the old page's index, which keeps ids ascending after the
		// renumbering above.
		pageOffsets.insertElementAt(new Integer(offset), index);
		pageLengths.insertElementAt(new Integer(pageSize), index);
	}	
	
	// 页面重新加载
	protected void reload(int pageId) throws Exception {	
		// The loading screen goes up before any trimming, so it shows even when the exception
		// below follows.
		requestedPage = pageId;
		PagedItemList.showLoading();
		// A level above 0 trims the list to the current page, or empties it when that page is not
		// loaded yet. If the level is still above 1 afterwards, loading is abandoned with an exception.
		int level = AddressUtil.freeMemoryLevel();
		if (level > 0 && currentPage >= 0 && currentPage < pageCount) {
				try { // 截断项（减少资源占用）
					int index = indexOfPage(currentPage);
					if (index >= 0) {
						int offset = ((Integer) pageOffsets.elementAt(index)) .intValue();
						// Keeps only items from offset up to last; the tail is cut first so that
						// removing the front cannot move last.
						int last = offset + ((Integer) pageLengths.elementAt(index)).intValue();
						while (items.size() > last)// 删除尾部
							items.removeElementAt(last);
						for (int i = 0; i < offset; i++) // 删除前部
							items.removeElementAt(0);
						// 删除 页面信息 (除当前页）
						pageIds.removeAllElements();
						pageOffsets.removeAllElements();
						pageLengths.removeAllElements();	
						// 更新当前页
						pageIds.addElement(new Integer(currentPage));
						pageOffsets.addElement(new Integer(0));
						pageLengths.addElement(new Integer(items.size()));
					} else { // 当前页未加载 (如翻页), 全部删除
						items.removeAllElements();
						pageIds.removeAllElements();
						pageOffsets.removeAllElements();
						pageLengths.removeAllElements();
					}
				} catch (Exception localException) {
					localException.printStackTrace();
				} 
			}

		level = AddressUtil.freeMemoryLevel();
		if (level > 1) { // 仍不足
			// Stops the poll that showPage scheduled and the loading screen before throwing, so
			// nothing keeps waiting for this page.
			cancelTimers();
			hideLoading();
			throw new Exception(Strings.outOfMemory);
		} 

	}
	
	protected final void loadPageItems(int pageId, int offset) throws Exception {
		// Called when page data is ready; it hides the loading screen, then hands the page's items
		// to joinItems.
		hideLoading();
		if (pageId == -999) { // 解决异步 Load 后，是否需要跳转
			// With a positive offset, page 0 is shown again; currentPage is set to -1 first
			// because moveToFirst does nothing while it is already 0.
			if (offset > 0) {
				// 默认为刷新首页刷新
				currentPage = -1;
				moveToFirst();
			}
			return;
		}
		
		int index = indexOfPage(pageId);
		if (index < 0 && pageId >0) { // 页未找到
			// A missing page above 0 is an error; timers and the loading screen are stopped before
			// the throw.
			cancelTimers();
			hideLoading();
			throw new Exception("failed Found the Page !  Please reLogin!"); 						
		} else if (index < 0 && pageId <= 0) { // 是首页为空
			// A missing page 0 or below still reaches joinItems, with an empty vector.
			Vector mailinfos = new Vector ();
			joinItems(mailinfos);
			return ;
		} else {
			// 获取指定页面
			int pageOffset = ((Integer) pageOffsets.elementAt(index)).intValue();
			int pageLength = ((Integer) pageLengths.elementAt(index)).intValue();
			// Copies the page's slice of items, so joinItems gets exactly pageLength entries in
			// page order.
			Vector items_ = new Vector();
			for (int i = pageOffset; i < pageOffset + pageLength; i++) 
				items_.addElement(items.elementAt(i));

			// 加入追加项
			joinItems(items_);
			items_.removeAllElements();
			requestedPage = -1;
		}

	}
	

	/** 删除所有item*/
	public final void clear() {
		// The Vectors themselves are dropped as well, so any later call on this object throws
		// NullPointerException.
		items.removeAllElements();
		pageIds.removeAllElements();
		pageOffsets.removeAllElements();
		pageLengths.removeAllElements();
		items = null;
		pageIds = null;
		pageOffsets = null;
		pageLengths = null;
	}
	
	/** 删除指定页 （如跳二页，则首页被清除）*/
	private void removePage(int pageId) { 
		// Removes the page's items and its entry in all three Vectors, then subtracts its length
		// from the offsets of pages stored after it. Page ids are not renumbered, and a missing
		// page is ignored.
		int i, tmp;
		try {
		// 在项中 找到 要删除页的 pos位置
			int index = indexOfPage(pageId);
			if (index < 0) 
				return;
			
			int offset = ((Integer) pageOffsets.elementAt(index)).intValue();
			int length = ((Integer)pageLengths.elementAt(index)).intValue();
			// Each removal at the same offset pulls the next item down, so length removals clear
			// the whole slice.
			for (i = offset; i < offset + length; i++)
				items.removeElementAt(offset);
			
			pageIds.removeElementAt(index);
			pageOffsets.removeElementAt(index);
			pageLengths.removeElementAt(index);
			// Example: removing a page at offset 3 with length 3 moves a page at offset 6 to 3 and
			// leaves a page at 0 alone.
			for (i = 0; i < pageOffsets.size(); i++) {
				tmp = ((Integer)pageOffsets.elementAt(i)).intValue();
				if (offset <= tmp) {
					pageOffsets.setElementAt(new Integer(tmp-length),i);
				}
			} 
		} catch (Exception localException){
			localException.printStackTrace();
		}
	}

	/**
	 * Deletes the item at index and keeps pages full. The first item of the next page is copied to
	 * the end of this page, then the recursive call at the end removes it from that page, and so
	 * on. Example with pageSize 3, pages [a,b,c][d,e,f] and pageCount 2: removeItem(0, 1) gives
	 * [a,c,d][d,e,f], then removeItem(1, 0) drops the first d, leaving [a,c,d][e,f].
	 */
	public final void removeItem(int pageId, int index) throws Exception{
		if (pageId < 0)
			return ;
		
		// The index must fit a full page; a short page is checked again below against its own
		// length.
		if (index > pageSize -1 || index < 0) 
			return ;
		
		int nextPageId = pageId + 1;
		if (hasPage(pageId)) {
			Object nextItem = null;
			// nextItem stays null when pageId is the last loaded page or when pageId + 1 is not
			// loaded.
			if (!isLastPage(pageId))
				nextItem = getItem(pageId + 1, 0);
			
			int pageIndex = indexOfPage(pageId);
			int offset = ((Integer)pageOffsets.elementAt(pageIndex)).intValue();
			int length = ((Integer)pageLengths.elementAt(pageIndex)).intValue();
			
			if (index < 0 || index >= length) // 越界
				return ;
			
			if (nextItem != null) { // 有下页,下页补上
				items.removeElementAt(offset + index);
				items.insertElementAt(nextItem, offset + length - 1);
			} else {	// 下一页不存在
				// This is not the final page, but nothing is loaded after it to refill from, so
				// the whole page is dropped rather than left short.
				if (pageId < pageCount - 1) {
					removePage(pageId);
				} else { // 删除最后一个页中的项,即尾部
					items.removeElementAt(offset + index);
					// 更新页大小
					pageLengths.setElementAt(new Integer(length - 1),pageIndex);
					
					// 更新页起始位置
					for (int i = 0; i < pageOffsets.size(); i++) {
						int tmp = ((Integer)pageOffsets.elementAt(i)).intValue();
						// Strict < keeps this page's own offset; only pages stored after it move
						// up by the one removed item.
						if (offset < tmp)  
							pageOffsets.setElementAt(new Integer(tmp-1),i);
					}
					
					// 删除页面,后移 currentPage
					if (length <= 1) {
						// length is the count before removal, so 1 means the page is now empty and
						// its entry goes.
						pageIds.removeElementAt(pageIndex);
						pageOffsets.removeElementAt(pageIndex);
						pageLengths.removeElementAt(pageIndex);
						
						if (pageId > 0) // showPage loads the previous page when it is not loaded
							currentPage = Math.min(currentPage, pageId -1);
						else 
							currentPage = 0;
					} 
				}
			} 
		} else { // 页不存在, 下页移上
			// An absent page passes the deletion on to the next loaded page id, or to -1, which
			// the pageId < 0 check ends.
			nextPageId = findNextPageId(pageId);
		} 
	
		// 尾无需移
		if (isLastPage(pageId)) 
			return ;

		// For an absent pageId, isLastPage is true only when no pages are loaded, so the chain
		// normally continues here.
		removeItem(nextPageId, 0);
	}

	/**
	 * Returns false without reloading when page 0 is already current; otherwise it shows page 0
	 * and returns true.
	 */
	public final boolean moveToFirst() throws Exception {
		if (currentPage == 0)
			return false;		
			
		int old = currentPage;
		try {
			currentPage = 0;
			showPage(currentPage);
			return true;
		} catch (Exception localException) {
			// A failed showPage restores the previous currentPage and rethrows with a message
			// appended; the other moveTo methods do the same.
			currentPage = old;
			localException.printStackTrace();
			throw new Exception(localException.toString() + "!" + "cannot found First Page!");
		}
	}
	
	/**
	 * Static, so it stops whichever loading screen any instance opened; it does nothing when none
	 * is showing.
	 */
	public static void hideLoading() {
		if (PagedItemList.loadingScreen != null) {
			PagedItemList.loadingScreen.stopTimer();
			PagedItemList.loadingScreen = null;
		} 
	}	
	
	/**
	 * Since pageIds are ascending, the first id above pageId is the nearest loaded page after it;
	 * -1 when there is none.
	 */
	private int findNextPageId(int pageId) { 
		for (int i = 0; i < pageIds.size(); i++) 
			if (((Integer) pageIds.elementAt(i)).intValue() > pageId) 
				return ((Integer)pageIds.elementAt(i)).intValue();

		return -1;
	}
	
	/**
	 * Returns null for an unloaded page or for an index outside the page's actual length, which
	 * may be below pageSize.
	 */
	public final Object getItem(int pageId, int index) {
		int i = indexOfPage(pageId);
		if (i < 0) 
			return null;
		
		int offset = ((Integer)pageOffsets.elementAt(i)).intValue();
		int length = ((Integer)pageLengths.elementAt(i)).intValue();
		if (index < 0 || index >= length)  // 越界
			return null;
		
		return items.elementAt(offset + index);
	}
	
	/** <summary>
	 * 显示指定页
	 * </summary> 
	 *  分配页 (页ID = requestedPage)
	 *(1) pageIds 中找不到  --- 表示未分配（即从未加载而来)
	 *	 异步加载 
	 *(2) 找到  (表示已加载） --- 同步
	 */
	public final void showPage(int pageId) throws Exception {
		int index = indexOfPage(pageId);
		if (index < 0) {
			// 页面未找到,需要加载Item--- 异步	
			int pageId_ = pageId;
			cancelTimers(); // stops the poll of an earlier page
			timer = new Timer();
			pageTask = new ViewerTask(this,pageId_);
			// Polls from now on every refreshInterval ms (1000 by default) until cancelTimers
			// runs. Scheduled before the request goes out, so a fast reply can cancel it.
			timer.schedule(pageTask,0L,refreshInterval);
			// reload may throw, but only after it has cancelled the poll just scheduled.
			reload(pageId);
		}
		else {	// 需刷新,同步 (调用Join)
			cancelTimers(); //中途切换中的Timer清除
			// Offset 0 keeps loadPageItems on its normal path; only page id -999 is handled
			// specially.
			loadPageItems(pageId, 0);
		}
	}
	
	private boolean hasPage(int pageId) {
		int index = indexOfPage(pageId);
		if (index >= 0)
			return true;
		return false;
	}
	
	/**
	 * Linear search; the returned position indexes all three page Vectors, and -1 means the page
	 * is not loaded.
	 */
	public final int indexOfPage(int pageId) {
		for (int i = 0; i < pageIds.size(); i++) 
			if (((Integer) pageIds.elementAt(i)).intValue() == pageId)
				return i;	
		
		return -1;
	}

	 /**
	  * <p>
	  * 为指定页添加条目（pageSize项） ,pageId 页起始 ，offset 项位移,items_中的内容（包括null)重新安置到各页
	  */
	public final boolean addItems(int pageId, 
						            int offset, 
						            Vector items_) {
		// The method returns false only for these checks and for the unloaded-page case below;
		// every other path returns true.
		if (offset < 0 || offset >= pageSize) 
			return false;
		if (items_ == null) 
			return false;	

		if (items_.size() >= pageSize) { // 大于等于分页大小
			if (offset == 0) { // 插入页首
				insertItems(pageId, 0, items_);
			} else { 
				if (!hasPage(pageId)) { // 页找不到,offset > 0
					// 删除 以后页
					int pageId_ = pageId;
					// Ids are gathered first because removePage edits pageIds, which would upset
					// an index loop over it.
					Vector pos = new Vector();
					for (int i = 0; i < pageIds.size(); i++) {
						Integer I;
						if ((I = (Integer) pageIds.elementAt(i)).intValue() > pageId_) {
							pos.addElement(I);	
						}
					}	
					// 从项中删除
					while (pos.size() > 0) {
						removePage(((Integer)pos.elementAt(0)).intValue());
						pos.removeElementAt(0);
					}
					return false;
				} 
				
				// 首页满的
				int index = indexOfPage(pageId);
				int pageOffset  = ((Integer)pageOffsets.elementAt(index)).intValue();
				int pageLength = ((Integer)pageLengths.elementAt(index)).intValue();
				// 添加项,且页面不满（再去一项）	
				if (pageLength < pageSize) { 	
					// Tops the page up with exactly pageSize - pageLength items through a
					// recursive call on the short-batch path, then continues at the start of the
					// next page id. Example: with pageSize 5, pageLength 3 and 7 items, 2 go into
					// this page and 5 remain.
					Vector items__ = new Vector();
					for (int i = 0; i < pageSize - pageLength; i++) {
						items__.addElement(items_.elementAt(0));
						items_.removeElementAt(0);
					}
					addItems(pageId, pageLength, items__); // 页内位置
					pageId++;
					offset = 0;
				}
				// 剩余项插入
				insertItems(pageId, offset, items_);						
			}
			
			// Whatever insertItems left over goes to the following page id, recursively, with the
			// same offset.
			pageId++;
			if (items_.size() > 0) {
				addItems(pageId, offset, items_);
			}
		} //if (items_.size() >= pageSize) // 页面项填充
		else { // 分页 扰入
			boolean boolBalance = false; // 是否删除当前页
			if (!hasPage(pageId)) {
				// 前页为最后一页
				if (isLastPage(pageId - 1)) {
					if (hasNulls(items_)) // 页面为空,返回
						return true;
					
					// A partial batch makes a new page only when that page would be the final one;
					// earlier pages need a full batch.
					if (items_.size() < pageSize && pageId < pageCount - 1)
						return true;
					
					// 取下一页
					Vector items__ = items_;
					int pageId_ = pageId;
					Vector items2 = new Vector();
					// On this path items_ holds fewer than pageSize items, so all of them move
					// into items2.
					for (int i = 0; i < pageSize && items__.size() > 0; i++) {
						items2.addElement(items__.elementAt(0));
						items__.removeElementAt(0);
					}
					
					// 插入页
					insertPage(pageId_, items2);
					
					// 相应地移动页间隔
					int index = indexOfPage(pageId_);
					for (int i = index + 1; i < pageIds.size(); i++) {
						int tmp = ((Integer)pageIds.elementAt(i)).intValue();
						tmp++;
						pageIds.setElementAt(new Integer(tmp),i);
					}
					
					return true;
				}
				// When the previous page is not the last loaded one, the batch is kept only as
				// null placeholders of the same count, which makes hasNulls true for the
				// forwarding below.
				Vector items__ = items_;
				for (int i = 0; i < items__.size(); i++) { 
					items__.setElementAt(null,i); 
				}				
			}
			else {
				// 页找到
				Vector items__ = items_;
				int pos_ = offset;
				int pageId_ = pageId;
				boolean _boolBalance = false; 
				int index;
				if (!hasPage(pageId_)) {
					_boolBalance = false;
				} else {
					// A batch without nulls is real data to merge into the page; a batch with
					// nulls only asks for the page's overflow.
					boolean boolFirstRow = !hasNulls(items__);
					index = indexOfPage(pageId_);
					int pageOffset = ((Integer)pageOffsets.elementAt(index)).intValue();
					int pageLength = ((Integer)pageLengths.elementAt(index)).intValue(); // 页面项
					if (boolFirstRow) {// 头
						// 首页填充
						if (pageLength < pageSize) {
							// Fills the page up to pageSize first, growing its length and shifting
							// the offsets of pages stored after it.
							int pageItemCount = 0;
							for (int i = 0; i < pageSize - pageLength; i++) {
								if (items__.size() > 0 ) {
									items.insertElementAt(items__.elementAt(0), pageOffset + pos_);
									items__.removeElementAt(0);
									pos_++; 
									pageItemCount++;
								}
								else {
									break;
								}
							}
							
//	 更新页（首) 页长 
							pageLength += pageItemCount;
							pageLengths.setElementAt(new Integer(pageLength),index);
							// 更新页位移
							for (int i = 0; i < pageOffsets.size(); i++) {
								int tmp = ((Integer)pageOffsets.elementAt(i)).intValue();
								if (pageOffset < tmp) { 
									pageOffsets.setElementAt(new Integer(tmp+pageItemCount),i);
								}
							}							
						}
//	 首部插入 页面缓存数据	
						// 添加项, 添加指定页 (items__)
						int old = items__.size();
						// The remaining items go in at pos_ inside the page and push the same
						// number of items past the page end; those are then moved into items__ for
						// the next page. Example: with pageSize 3, page [a,b,c] and batch [x] at
						// offset 1, items become a,x,b,c, then c moves to items__, leaving
						// [a,x,b].
						for (int i = 0; i < old; i++) {
							items.insertElementAt(items__.elementAt(0),pageOffset + pos_);
							items__.removeElementAt(0);
							pos_++; 
						}			
						// 将页面溢出项 移回 items__
						items__.removeAllElements();
						for (int i = 0; i < old; i++) {
							items__.addElement(items.elementAt(pageOffset + pageLength));
							items.removeElementAt(pageOffset + pageLength);
						}
						_boolBalance = true;
					} else {  // 取页尾溢出项到 items__
						// 复用items_
						int old = items__.size(); 
						items__.removeAllElements();	// 旧值
						
						// item大于页面的（如预取上页）
						int exceedItems = old - (pageSize - pageLength);
						for (int i = pageOffset + pageLength - 1; 
						     i >= pageOffset && i > pageOffset + pageLength - 1 - exceedItems; 
						     i--) {// 越位
							items__.insertElementAt(items.elementAt(i),0);
						}
						_boolBalance = false;
					}
				}	
				// boolBalance is true on the null path, so once the carried items have been passed
				// on, the page itself is removed.
				boolBalance = !_boolBalance;
			} 
			// 添加到下一页
			if (pageId > ((Integer)pageIds.elementAt(pageIds.size() - 1)).intValue()  
					&& hasNulls(items_)) 	return true;
					
			// When the items have nulls and no page directly follows, they go to the next existing
			// page, if any. Otherwise they go to pageId + 1. No items left means nothing goes on.
			if (hasNulls(items_) && !hasPage(pageId + 1)) {
				int nextPageId = findNextPageId(pageId);
				if (nextPageId > -1 && items_.size() > 0)  // 继续分页
					addItems(nextPageId, 0, items_);
			} else if (items_.size() > 0) {
				addItems(pageId + 1, 0, items_);
			}
			
			if (boolBalance) {
				removePage(pageId); 
			}
		} //else // 分页 扰入 （项数小于指定页大小）	
		return true;
	}

	/**
	 * A null or empty vector counts as having nulls, so an empty batch is treated like
	 * placeholders.
	 */
	private static boolean hasNulls(Vector items_) {
		if ((items_ == null || items_.size() < 1) ) 
			return true;

		for (int i = 0; i < items_.size(); i++) {
			if (items_.elementAt(i) == null) 
				return true;	
		}
		return false;
	}	
	
	/**
	 * Compares the page's position with the last index; an unloaded page gives -1, which matches
	 * only when no pages are loaded.
	 */
	private boolean isLastPage(int pageId) {
		int i = indexOfPage(pageId);
		if (i == pageIds.size() - 1) 
			return true;
		return false;
	}
	
	public final void moveToLast() throws Exception {
		if (currentPage >= pageCount - 1)
			return;
		
		int old = currentPage;
		try {
			currentPage = pageCount - 1;
			showPage(currentPage);
		} catch (Exception localException) {
			currentPage = old;
			localException.printStackTrace();
			throw new Exception(localException.toString() + "!cannot found last Page!");
		}						
	}

	public final void moveToNext() throws Exception {
		if (currentPage >= pageCount - 1)
			return;		
			
		int old = currentPage;
		try {
			currentPage++;
			showPage(currentPage);
		} catch (Exception localException) {
			currentPage = old;
			localException.printStackTrace();
			throw new Exception(localException.toString() + "!cannot found next Page!");
		}						
	}
	
	public final void moveToPrev() throws Exception {
		if (currentPage <= 0)
			return;
		
		int old = currentPage;
		try {
			currentPage--;
			showPage(currentPage);
		} catch (Exception localException) {
			currentPage = old;
			localException.printStackTrace();
			throw new Exception(localException.toString() + "!cannot found prev Page!");
		}						
	}
	
	/**
	 * Unlike insertItems, it copies at most pageSize items from items_ without removing them, and
	 * it replaces any page with the same id. The block is appended at the end of items, so offsets
	 * need not follow id order, and no other page's id changes.
	 */
	public final void insertPage(int pageId, Vector items_) {
		if (pageId < 0 || items_ == null || items_.size() < 1) 
			return;

		int pageLength = items_.size();
		if (pageLength > pageSize)
			pageLength = pageSize;
		
		// 页存在
		int index = indexOfPage(pageId);
		if (index >= 0) { // 删除 然后重新追加
			removePage(pageId);	// 相当于覆盖
		}		

		// 找到指定的页插入,并设置
		int i = 0;
		while (i < pageIds.size() && ((Integer)pageIds.elementAt(i)).intValue() <= pageId) 
			i++;			
		
		pageIds.insertElementAt(new Integer(pageId), i); 
		pageLengths.insertElementAt(new Integer(pageLength),i);		
		pageOffsets.insertElementAt(new Integer(items.size()),i); // items.size() 关键点
		
		// 追加项
		for (i = 0; i < pageLength; i++) 
			items.addElement(items_.elementAt(i));		
	}

	/**
	 * Replaces the one shared loading screen and puts it on the display of MainMIDlet.instance;
	 * failures are printed, not thrown.
	 */
	public static synchronized void showLoading() { 
		String operText = Strings.loadingText;
		try {
			PagedItemList.hideLoading(); // stops the earlier form's timer
			PagedItemList.loadingScreen = new WaitForm(null,null,operText,false);
			PagedItemList.loadingScreen.setGaugeLabel("\n\n");
			PagedItemList.loadingScreen.period = 100;
			PagedItemList.loadingScreen.setStatusText(Strings.pleaseWait + "," + operText);
			PagedItemList.loadingScreen.startTimer();
			Display.getDisplay(MainMIDlet.instance).setCurrent(loadingScreen);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	 /**
	  * <p>
	  * 从newitems中联接数据到 item流中
	  */
	public void joinItems(Vector newitems) {
		// Concatenates each element, cast to String and followed by two spaces, into a local
		// string; a non-String element throws ClassCastException.
		String tmpStr = "";
		int max = newitems.size();
			for (int i = 0; i < max; i++) {
				tmpStr += (String) newitems.elementAt(i) + "  ";
			}
	}
	
	/**
	 * Both fields are cleared, and showPage makes a new Timer each time, because a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	public final void cancelTimers() {
		if (pageTask != null) {
			pageTask.cancel();
			pageTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
}
