/*
 * Draws translated text over the visible text of one chosen app, using a full-screen overlay
 * window that lets touches pass through, with a draggable screen-capture panel beside it. Each
 * event from the tracked package leads to one of two walks. A full walk goes handleWindowEvent,
 * traverseFromRoot, traverseRecursively, processTextNode and updateTextRegion. During event bursts
 * a cheaper traverseCachedNodes pass revisits only the nodes kept from the previous walk. Items
 * are pooled by node hashCode in textRegions, and every walk is bracketed by swapFrame and
 * trimUnused. A captured screen result is walked through the same processTextNode path as an
 * OcrNodeWrapper tree, and while ocrProcessing is set the accessibility walks are skipped so that
 * result stays on screen.
 */
package com.calridor.languagenavi.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.calridor.languagenavi.MainActivity;
import com.calridor.languagenavi.R;
import com.calridor.languagenavi.translation.Disposable;
import com.calridor.languagenavi.translation.TranslationView;
import com.calridor.languagenavi.util.TextFitter;
import com.calridor.languagenavi.helper.NullLogger;
import com.calridor.languagenavi.helper.PreferenceStore;

import java.util.ArrayList;

public final class AccessibilityService extends android.accessibilityservice.AccessibilityService {

	/**
	 * Items are looked up by node hashCode, so the same node finds its previous text, layout,
	 * translation state and bounds on the next walk.
	 */
	private final OverlayItem.ItemPool textRegions = new OverlayItem.ItemPool();
	/**
	 * Nodes that produced a drawn item in the latest walk; traverseCachedNodes moves them into
	 * previousNodes and revisits only those.
	 */
	private final ArrayList<AccessibilityNode> collectedNodes = new ArrayList<>();
	private final ArrayList<AccessibilityNode> previousNodes = new ArrayList<>();

	private final Handler handler = new Handler();
	/**
	 * Reschedules itself every 1000 ms only while overlayAttached is true, so removing the overlay
	 * ends the loop after at most one more run.
	 */
	private final Runnable stuckCheckRunnable = new Runnable() {
		@Override
		public void run() {
			restartIfStuck();
			if (overlayAttached) {
				handler.postDelayed(stuckCheckRunnable, 1000);
			}
		}
	};

	/**
	 * Reused buffers; scratchRect is overwritten by every node processed, including inside
	 * translation callbacks, so no caller may keep a reference to it across calls.
	 */
	private final int[] locationBuffer = new int[2];
	private final Rect scratchRect = new Rect();

	// state
	private boolean ocrEnabled;
	private boolean overlayAttached;
	private boolean isForeground;
	/**
	 * True while a delayed full walk is pending; every event in that window only gets the cached
	 * pass.
	 */
	private boolean eventPosted;
	private boolean ocrAttached;
	/**
	 * Set by requestOcr and cleared only by onOcrFailed and clearOcrResult; while set,
	 * handleWindowEvent and traverseCachedNodes do not touch the items.
	 */
	private boolean ocrProcessing;
	private boolean ocrRequested;
	/**
	 * When set, removeOcrPanel first clears the captured result so its items are not left on the
	 * overlay.
	 */
	private boolean ocrResultShown;
	/**
	 * False until the panel is laid out for the first time; that first layout places it at the
	 * bottom-right corner, and later attaches reuse ocrX and ocrY.
	 */
	private boolean positionSet;

	/**
	 * Time of the last event from the tracked package; it drives the 100 ms burst test and the
	 * 1000 ms idle test in restartIfStuck.
	 */
	private long lastEventTime;
	/**
	 * Incremented on every tracked-package event; a delayed walk runs only if this still equals
	 * the value it captured, so only the last one scheduled in a burst runs.
	 */
	private int eventCount;
	private int burstEventCount;
	/**
	 * Panel position saved by removeOverlay and applied again by the layout listener on the next
	 * attach.
	 */
	private int ocrX;
	private int ocrY;

	private CharSequence trackedPackage;
	/**
	 * Set after the stub activity is launched; while set, events from this app's own package do
	 * not remove the overlay, and the next tracked-package event clears it.
	 */
	private boolean stuckFixActive = false;
	/**
	 * Root of the last window seen by handleWindowEvent, kept even while a capture is in progress
	 * so the overlay can be rebuilt when the capture ends, fails or is disabled.
	 */
	private AccessibilityNodeInfo lastRootNode;

	// views / managers
	private FrameLayout ocrPanel;
	private View removeButton;
	private View progressView;
	private View captureButton;
	private View clearButton;
	private OcrOverlayView overlayView;
	private WindowManager windowManager;
	private FrameLayout overlayContainer;
	private ScreenCapturer ocrProcessor;
	private LayoutInflater layoutInflater;
	private NotificationManager notificationManager;
	private OrientationChangeListener orientationListener;

	// translation and preferences
	private TranslationView translationView;
	private PreferenceStore preferences;

	/**
	 * Reloads the tracked package and the capture setting from preferences, and pushes the current
	 * language pair into translationView on every call. With no tracked package, capture is off.
	 */
	private void refreshTrackedPackage() {
		CharSequence oldPackage = trackedPackage;
		trackedPackage = preferences.getScanPackageName();
		translationView.setLanguages(preferences.getFromLanguage(), preferences.getToLanguage());
		if (trackedPackage != null) {
			ocrEnabled = preferences.isOcrEnabledForApp(trackedPackage.toString());
		} else {
			ocrEnabled = false;
		}
	}

	/**
	 * Cheap redraw used during bursts and for events from other packages. Nodes are not re-walked;
	 * reuseTextRegion redraws an item only when its text and size are unchanged, so changed items
	 * disappear until the next full walk.
	 */
	private void traverseCachedNodes(AccessibilityEvent event) {
		if (ocrProcessing) {
			return;
		}
		// The copy must come before the clear, because reuseTextRegion adds surviving nodes back
		// into collectedNodes. If no root is found below, collectedNodes stays empty and the next
		// cached pass draws nothing.
		previousNodes.clear();
		previousNodes.addAll(collectedNodes);
		collectedNodes.clear();

		AccessibilityNodeInfo rootNode = getRootInActiveWindow();
		if (rootNode == null) {
			return;
		}

		overlayView.clearItems();
		textRegions.swapFrame();
		long start = System.currentTimeMillis();
		for (AccessibilityNode node : previousNodes) {
			reuseTextRegion(node);
		}
		NullLogger.log("Traverse fast finished in: " + (System.currentTimeMillis() - start) + " ms");
		overlayView.invalidate();
		textRegions.trimUnused();
	}

	private void traverseFromRoot(@NonNull AccessibilityNodeInfo rootNode) {
		collectedNodes.clear();
		traverseFromNode(new AccessibilityNodeInfoWrapper(rootNode));
	}

	/**
	 * Shared by accessibility trees and captured-text trees. It attaches the overlay windows if
	 * needed, so a capture result can be drawn even right after an attach.
	 */
	private void traverseFromNode(@NonNull AccessibilityNode rootNode) {
		// offset drawing by the overlay's horizontal position on screen
		try {
			// Node bounds are screen coordinates, so drawing is shifted left by the overlay's own
			// horizontal position on screen; if that lookup throws, no shift is applied.
			overlayView.getLocationOnScreen(locationBuffer);
			overlayView.setTranslation(-locationBuffer[0]);
		} catch (Exception ex) {
			overlayView.setTranslation(0);
		}
		addOverlayViews();
		overlayView.clearItems();
		textRegions.swapFrame();
		long start = System.currentTimeMillis();
		NullLogger.log("------------");
		traverseRecursively(rootNode);
		NullLogger.log("Traverse finished in: " + (System.currentTimeMillis() - start) + " ms");
		overlayView.invalidate();
		textRegions.trimUnused();
	}

	/**
	 * Sets the item's texts, then fits displayText into the character bounds of sourceText.
	 * layoutRect arrives as absolute bounds and leaves as an offset from screenRect plus a size.
	 * For example, screenRect at (100, 200) and character bounds (110, 210, 310, 250) become width
	 * 200, height 40 and offset (10, 10). The paint is copied once per item, so its text size
	 * affects only that item. It returns false when the node gives no character bounds, but the
	 * texts are already stored by then.
	 */
	private boolean updateTextRegion(AccessibilityNode node, OverlayItem item, CharSequence sourceText, CharSequence displayText, Rect screenRect, RectF layoutRect) {
		item.sourceText = sourceText;
		item.displayText = displayText;
		if (!fitTextToRect(node, sourceText, screenRect, layoutRect)) {
			return false;
		}
		layoutRect.right -= layoutRect.left;
		layoutRect.bottom -= layoutRect.top;
		layoutRect.left -= screenRect.left;
		layoutRect.top -= screenRect.top;

		if (item.paint == null) {
			item.paint = overlayView.getBaseFontPaintCopy();
		}
		float textSize = TextFitter.fitTextSize((int) layoutRect.right, (int) layoutRect.bottom, item.displayText, item.paint);
		item.paint.setTextSize(textSize);
		item.layout = TextFitter.buildLayout(item.displayText, item.paint, (int) layoutRect.right);
		item.needsFit = false;
		return true;
	}

	/**
	 * Ignores text of length 0 or 1, nodes smaller than 5 px in either dimension, and nodes whose
	 * class name is "android.widget.Image". Otherwise it takes one of three branches: a new item,
	 * the same text as before, or changed text.
	 */
	private void processTextNode(@Nullable CharSequence text, @NonNull AccessibilityNode node) {
		if (text != null && text.length() > 1) {
			Rect screenRect = scratchRect;
			node.getBoundsInScreen(screenRect);
			if (screenRect.width() < 5 || screenRect.height() < 5 || node.getClassName().equals("android.widget.Image")) {
				return;
			}

			final OverlayItem item = textRegions.obtainItem(node.hashCode());
			Rect lastBounds = item.lastBounds;
			RectF layoutRect = item.textBounds;

			// New item: text made only of digits and punctuation is not translated. A cached
			// translation is shown at once, otherwise the source text is shown as IDLE, and any
			// request left over from earlier text is disposed.
			if (item.sourceText == null) {
				if (isSymbolsOnly(text)) {
					return;
				}
				String translatedText = translationView.getCachedTranslation(text.toString());
				OverlayItem.ItemState nextState;
				CharSequence displayText;
				if (translatedText == null) {
					nextState = OverlayItem.ItemState.IDLE;
					displayText = text;
				} else {
					nextState = OverlayItem.ItemState.TRANSLATED;
					displayText = translatedText;
				}
				if (!updateTextRegion(node, item, text, displayText, screenRect, layoutRect)) {
					return;
				}
				item.state = nextState;
				if (item.pendingTranslation != null) {
					item.pendingTranslation.dispose();
					item.pendingTranslation = null;
				}
			} else if (text.equals(item.sourceText)) {
				// Same text: an item that does not need fitting is refitted only when its bounds
				// changed. For accessibility nodes, shrinking sets needsFit (for example, a width
				// going from 300 to 250), and the next walk then refits unconditionally, which
				// clears the flag again.
				if (item.isAnimated || !item.needsFit) {
					if (screenRect.width() != lastBounds.width()
							|| screenRect.height() != lastBounds.height()
							|| screenRect.left != lastBounds.left
							|| screenRect.top != lastBounds.top) {
						if (!(node instanceof OcrNodeWrapper)) {
							if (!updateTextRegion(node, item, text, item.displayText, screenRect, layoutRect)) {
								return;
							}
							if (!item.needsFit) {
								item.needsFit = screenRect.width() < lastBounds.width() || screenRect.height() < lastBounds.height();
							}
						} else {
							if (!updateTextRegion(node, item, text, item.displayText, screenRect, layoutRect)) {
								return;
							}
						}
					}
				} else if (!updateTextRegion(node, item, text, item.displayText, screenRect, layoutRect)) {
					return;
				}
			} else {
				if (isSymbolsOnly(text)) {
					return;
				}
				String translatedText = translationView.getCachedTranslation(text.toString());
				OverlayItem.ItemState nextState;
				CharSequence displayText;
				if (translatedText == null) {
					nextState = OverlayItem.ItemState.IDLE;
					displayText = text;
				} else {
					nextState = OverlayItem.ItemState.TRANSLATED;
					displayText = translatedText;
				}
				if (!updateTextRegion(node, item, text, displayText, screenRect, layoutRect)) {
					return;
				}
				item.state = nextState;
				if (item.pendingTranslation != null) {
					item.pendingTranslation.dispose();
					item.pendingTranslation = null;
				}
			}

			// An animated item that moved restarts its appear animation from the beginning.
			if (item.isAnimated && !lastBounds.equals(screenRect)) {
				item.phase = OverlayItem.AnimPhase.DELAY_APPEARING;
				item.phaseProgress = 0.0f;
			}

			// IDLE and ERROR items get a translation request delayed by 200 ms; the pulse shown
			// while translating starts again from the idle colour.
			if (item.state == OverlayItem.ItemState.IDLE || item.state == OverlayItem.ItemState.ERROR) {
				// The request is created only when the Disposable runs on the handler 200 ms
				// later, and it returns null if the item's source text was cleared by then. Both
				// callbacks do nothing once the Disposable is disposed.
				item.state = OverlayItem.ItemState.TRANSLATING;
				item.translateProgress = 0.0f;
				item.pendingTranslation = new Disposable(translationView) {
					@Override
					protected TranslationView.TranslationRequest createRequest(final Disposable disposable) {
						if (item.sourceText == null) {
							return null;
						}
						return new TranslationView.TranslationRequest(item.sourceText.toString(), new TranslationView.TranslationRequest.TranslationCallback() {
							@Override
							public void onError() {
								if (disposable.isDisposed()) {
									return;
								}
								// Leaving the item in ERROR makes the next walk that reaches it
								// schedule another request.
								item.state = OverlayItem.ItemState.ERROR;
								item.pendingTranslation = null;
								overlayView.invalidate();
							}

							@Override
							public void onTranslated(String translatedText) {
								if (disposable.isDisposed()) {
									return;
								}
								item.pendingTranslation = null;
								// The node may be gone or hidden by the time the translation
								// arrives; in that case the item keeps TRANSLATED state but is not
								// refitted.
								if (!node.refresh()) {
									return;
								}
								if (!node.isVisibleToUser()) {
									return;
								}
								item.state = OverlayItem.ItemState.TRANSLATED;
								Rect bounds = scratchRect;
								node.getBoundsInScreen(bounds);
								Rect position = item.lastBounds;
								RectF textRect = item.textBounds;
								if (!updateTextRegion(node, item, item.sourceText, translatedText, bounds, textRect)) {
									return;
								}
								// Recomputed here in the same way as the main path, because the
								// translated text can fit to a different rectangle.
								RectF screenBounds = item.screenBounds;
								screenBounds.left = bounds.left + textRect.left;
								screenBounds.top = bounds.top + textRect.top;
								screenBounds.right = screenBounds.left + textRect.right;
								screenBounds.bottom = screenBounds.top + textRect.bottom;
								position.set(bounds);
								overlayView.invalidate();
							}
						});
					}
				};
				handler.postDelayed(item.pendingTranslation, 200L);
			}

			// Absolute rectangle of the fitted text: the node origin plus the offset, with the
			// stored size. With the example above it is (110, 210, 310, 250).
			RectF screenBounds = item.screenBounds;
			screenBounds.left = screenRect.left + layoutRect.left;
			screenBounds.top = screenRect.top + layoutRect.top;
			screenBounds.right = screenBounds.left + layoutRect.right;
			screenBounds.bottom = screenBounds.top + layoutRect.bottom;

			// Saved for comparison on the next walk and by reuseTextRegion.
			lastBounds.set(screenRect);

			collectedNodes.add(node);
			overlayView.addItem(item);
		}
	}

	/**
	 * Detaches both windows and the translation view, and saves the panel position. With
	 * keepForeground true, the status notification stays; otherwise it is removed even if the
	 * overlay was already gone.
	 */
	private void removeOverlay(boolean keepForeground) {
		if (overlayAttached) {
			NullLogger.log("Removing view");
			overlayAttached = false;
			translationView.detach();
			if (ocrAttached) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) ocrPanel.getLayoutParams();
				ocrX = params.x;
				ocrY = params.y;
				removeOcrPanel();
			}
			windowManager.removeViewImmediate(overlayContainer);
			overlayView.clearItems();
			overlayView.invalidate();
		}
		if (isForeground) {
			if (!keepForeground) {
				stopForegroundNotification();
			}
		}
	}

	/**
	 * Null text yields false; otherwise the node fills outRect with the absolute bounds of the
	 * text's characters.
	 */
	private boolean fitTextToRect(@NonNull AccessibilityNode node, @Nullable CharSequence text, @NonNull Rect screenRect, @NonNull RectF outRect) {
		if (text == null) {
			return false;
		}
		return node.getCharacterBounds(text, screenRect, outRect);
	}

	/**
	 * Null yields false, so a null package is handled by the separate null branch in
	 * onAccessibilityEvent rather than here.
	 */
	private boolean isIgnoredPackage(CharSequence packageName) {
		if (packageName == null) {
			return false;
		}
		String pkg = packageName.toString();
		return "com.android.systemui".equals(pkg) || "com.android.vending".equals(pkg) || "android".equals(pkg);
	}

	/**
	 * Runs the runnable on this service's handler, the same queue used for translation requests
	 * and delayed walks.
	 */
	public void postToHandler(Runnable runnable) {
		handler.post(runnable);
	}

	/**
	 * Enabled in addOverlayViews and disabled in removeOcrPanel; each callback only re-clamps the
	 * panel while both windows are attached.
	 */
	private class OrientationChangeListener extends OrientationEventListener {

		public OrientationChangeListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (overlayAttached && ocrAttached) {
				clampOcrPanel();
			}
		}
	}

	/**
	 * Lets a button both drag the panel window and act on a tap. A tap is a release under 5 dp
	 * from the press point on both axes within 300 ms; at a density of 2.75 the limit is 13.75 px.
	 * Every other release moves the panel, clamped into the overlay's size.
	 */
	private final class DragTouchListener implements View.OnTouchListener {

		private final Runnable onTapAction;

		private int startX;
		private int startY;

		private int downX;
		private int downY;

		private long pressTime;

		private float density;

		public DragTouchListener(Runnable onClick) {
			onTapAction = onClick;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int x = (int) motionEvent.getRawX();
			int y = (int) motionEvent.getRawY();

			WindowManager.LayoutParams params = (WindowManager.LayoutParams) ocrPanel.getLayoutParams();

			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = x;
					downY = y;
					startX = params.x;
					startY = params.y;
					pressTime = System.currentTimeMillis();
					// Density is read on each press, so a change in display density between
					// presses is picked up.
					density = getResources().getDisplayMetrics().density;
					return true;
				case MotionEvent.ACTION_UP:
					int deltaX = x - downX;
					int deltaY = y - downY;
					// a short press without movement counts as a tap
					if (Math.abs(deltaX) < density * 5.0f && Math.abs(deltaY) < density * 5.0f) {
						if (System.currentTimeMillis() - pressTime < 300L) {
							onTapAction.run();
							return true;
						}
					}
					// Only the final position is clamped; moves follow the finger freely. For an
					// overlay height of 2000 and a panel height of 300, a start of 1800 moved by
					// 50 gives 1850, which is pulled back to 1700.
					int top = startY + deltaY;
					if (top < 0) {
						top = 0;
					} else if (top + ocrPanel.getHeight() > overlayView.getHeight()) {
						top = overlayView.getHeight() - ocrPanel.getHeight();
					}
					int left = startX + deltaX;
					if (left < 0) {
						left = 0;
					} else if (left + ocrPanel.getWidth() > overlayView.getWidth()) {
						left = overlayView.getWidth() - ocrPanel.getWidth();
					}
					params.x = left;
					params.y = top;
					windowManager.updateViewLayout(ocrPanel, params);
					return true;
				case MotionEvent.ACTION_MOVE:
					int moveDeltaX = x - downX;
					int moveDeltaY = y - downY;
					params.x = startX + moveDeltaX;
					params.y = startY + moveDeltaY;
					windowManager.updateViewLayout(ocrPanel, params);
					return true;
			}
			return false;
		}
	}

	/**
	 * Climbs from the event's source to its topmost ancestor, so the walk covers the window that
	 * produced the event. A null source makes getParent throw, and that is caught and treated as
	 * no root.
	 */
	private void handleWindowEvent(@NonNull AccessibilityEvent event) {
		AccessibilityNodeInfo rootNode;
		try {
			AccessibilityNodeInfo sourceNode = event.getSource();
			AccessibilityNodeInfo parentNode = sourceNode;
			do {
				parentNode = sourceNode.getParent();
				if (parentNode != null) {
					sourceNode = parentNode;
				}
			} while (parentNode != null);
			rootNode = sourceNode;
		} catch (Exception e) {
			rootNode = null;
		}
		if (rootNode == null) {
			rootNode = getRootInActiveWindow();
			if (rootNode == null) {
				// With no root at all, clicks and notification changes keep the overlay; any other
				// event removes it together with the notification.
				if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED
						&& event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
					removeOverlay(false);
				}
				return;
			}
		}
		lastRootNode = rootNode;
		if (ocrProcessing) {
			return;
		}
		traverseFromRoot(rootNode);
	}

	/**
	 * Depth-first. An invisible, password or editable node is skipped together with its whole
	 * subtree.
	 */
	private void traverseRecursively(@Nullable AccessibilityNode node) {
		if (node == null) {
			return;
		}
		if (node.isVisibleToUser()
				&& !node.isPassword()
				&& !node.isEditable()) {
			processTextNode(node.getText(), node);
			int childCount = node.getChildCount();
			for (int i = 0; i < childCount; i++) {
				traverseRecursively(node.getChild(i));
			}
		}
	}

	/**
	 * Clears a shown capture result before removing the window. Callers must ensure the panel is
	 * attached, because removeViewImmediate runs unconditionally.
	 */
	private void removeOcrPanel() {
		if (ocrResultShown) {
			clearOcrResult();
		}
		try {
			orientationListener.disable();
		} catch (Exception e) {
			// ignored
		}
		ocrAttached = false;
		windowManager.removeViewImmediate(ocrPanel);
	}

	/**
	 * Does nothing when already attached. overlayAttached is set only after every step succeeds,
	 * so any failure leaves it false and the next event tries again from the start.
	 */
	private void addOverlayViews() {
		if (overlayAttached) {
			return;
		}
		NullLogger.log("Adding view");

		int overlayType = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
		int overlayFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

		WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams();
		overlayParams.type = overlayType;
		overlayParams.format = PixelFormat.TRANSLUCENT;
		overlayParams.flags |= overlayFlags;
		// The overlay covers the screen; it is not touchable, so input passes through to the app
		// underneath.
		overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		overlayParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		overlayParams.gravity = Gravity.TOP;

		WindowManager.LayoutParams panelParams = new WindowManager.LayoutParams();
		panelParams.type = overlayType;
		panelParams.format = PixelFormat.TRANSLUCENT;
		panelParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		// Unlike the overlay, the panel is touchable so it can be dragged and tapped.
		panelParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		panelParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		panelParams.gravity = Gravity.TOP | Gravity.START;

		boolean containerAdded = false;
		try {
			overlayView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			overlayView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			windowManager.addView(overlayContainer, overlayParams);
			containerAdded = true;

			// The panel window is added only when capture is enabled for the tracked app.
			if (ocrEnabled) {
				NullLogger.log("Adding");
				ocrAttached = true;
				windowManager.addView(ocrPanel, panelParams);
				if (orientationListener.canDetectOrientation()) {
					orientationListener.enable();
				}
			}
			handler.postDelayed(stuckCheckRunnable, 1000L);
			translationView.attach();
			startForegroundNotification();
			overlayAttached = true;

			if (ocrEnabled) {
				// The panel's size is known only after layout, so its position is set in a
				// one-shot layout listener that removes itself on its first call. On the first
				// attach it is placed at overlay width minus panel width and overlay height minus
				// panel height; otherwise the saved position is used, then clamped in case the
				// screen size changed.
				ocrPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						NullLogger.log("LAYOUT");
						if (overlayAttached) {
							WindowManager.LayoutParams params = (WindowManager.LayoutParams) ocrPanel.getLayoutParams();
							if (!positionSet) {
								positionSet = true;
								ocrX = overlayView.getWidth() - ocrPanel.getWidth();
								ocrY = overlayView.getHeight() - ocrPanel.getHeight();
							}
							NullLogger.log("OCR X: " + ocrX);
							NullLogger.log("OCR Y: " + ocrY);
							params.x = ocrX;
							params.y = ocrY;
							windowManager.updateViewLayout(ocrPanel, params);
							clampOcrPanel();
						}
						ocrPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A partial attach is undone, so that the next event attaches again from the start.
			if (containerAdded) {
				if (ocrPanel.getParent() != null) {
					removeOcrPanel();
				}
				ocrAttached = false;
				handler.removeCallbacks(stuckCheckRunnable);
				windowManager.removeViewImmediate(overlayContainer);
			}
		}
	}

	/**
	 * Keeps the panel inside the overlay's current width and height, and updates the window only
	 * when a value actually changes.
	 */
	private void clampOcrPanel() {
		if (!ocrAttached) {
			return;
		}
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) ocrPanel.getLayoutParams();
		int top = params.y;
		int left = params.x;
		if (top < 0) {
			top = 0;
		} else if (top + ocrPanel.getHeight() > overlayView.getHeight()) {
			top = overlayView.getHeight() - ocrPanel.getHeight();
		}

		if (left < 0) {
			left = 0;
		} else if (left + ocrPanel.getWidth() > overlayView.getWidth()) {
			left = overlayView.getWidth() - ocrPanel.getWidth();
		}

		if (left != params.x || top != params.y) {
			params.x = left;
			params.y = top;
			windowManager.updateViewLayout(ocrPanel, params);
		}
	}

	// launches a stub activity when no active window root has been available for a while
	private void restartIfStuck() {
		// Acts only when the overlay is attached, more than 1000 ms have passed since the last
		// tracked-package event, and no active window root is available. It then launches
		// MainActivity with the "launchStub" extra in a new task.
		if (!overlayAttached) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastEventTime <= 1000L) {
			return;
		}
		AccessibilityNodeInfo rootNode = getRootInActiveWindow();
		if (rootNode != null) {
			return;
		}
		try {
			NullLogger.log("Attempting accessibility free fix");
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("launchStub", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			stuckFixActive = true;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns true when every character is a space, a digit or one of the listed punctuation
	 * marks; null and empty text also return true. "12:30" gives true, while "3 km" gives false at
	 * 'k'.
	 */
	private boolean isSymbolsOnly(@Nullable CharSequence text) {
		if (text == null) {
			return true;
		}
		int length = text.length();
		for (int i = 0; i < length; i++) {
			String symbols = " 0123456789-=±§!@#$%^&*()_+[]{};'\\:\"|`,./~<>?";
			if (symbols.indexOf(text.charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Channels exist only from API 26 onward. The channel id must match the one passed to the
	 * builder in startForegroundNotification, and its sound is turned off.
	 */
	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence channelName = getString(R.string.notif_channel_name);
			String description = getString(R.string.notif_channel_description);
			NotificationChannel channel = new NotificationChannel("SERVICE_STATUS", channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
			channel.setDescription(description);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Does nothing when already in the foreground. Tapping the notification opens the launcher
	 * activity, and its action broadcasts the shut-down intent to ShutDownReceiver.
	 */
	private void startForegroundNotification() {
		if (isForeground) {
			return;
		}
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent shutDownIntent = new Intent(this, ShutDownReceiver.class);
		shutDownIntent.setAction("com.calridor.appnavigator.SHUT_DOWN");
		PendingIntent shutDownIntentPI = PendingIntent.getBroadcast(this, 0, shutDownIntent, 0);

		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, "SERVICE_STATUS")
				: new Notification.Builder(this);

		Notification notification = builder.setSmallIcon(R.drawable.ic_nav_color_1)
				.setContentTitle(getString(R.string.status_notification_title))
				.setContentText(getString(R.string.status_notification_description))
				.setContentIntent(pendingIntent)
				.setColor(getColor(R.color.colorPrimary))
				.addAction(new Notification.Action.Builder(null, getString(R.string.menu_item_shut_down), shutDownIntentPI).build())
				.setAutoCancel(false).build();
		startForeground(1010, notification);
		isForeground = true;
	}

	/**
	 * Both branches stop the foreground state and remove the notification.
	 */
	private void stopForegroundNotification() {
		if (!isForeground) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(STOP_FOREGROUND_REMOVE);
		} else {
			stopForeground(true);
		}
		isForeground = false;
	}

	@Override
	public synchronized void onAccessibilityEvent(final AccessibilityEvent event) {
		int eventType = event.getEventType();
		CharSequence packageName = event.getPackageName();
		NullLogger.log("Accessibility event: " + eventType + " package " + packageName);
		// Preferences are reloaded on the first event and on every click or window state change,
		// so a change of tracked app or languages is picked up.
		if (trackedPackage == null || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			refreshTrackedPackage();
		}
		NullLogger.log("Tracked package: " + trackedPackage);
		if (trackedPackage != null && packageName != null && trackedPackage.equals(packageName)) {
			NullLogger.log("Package OK, adding view");
			// Each tracked-package event attaches the overlay if needed, shows the panel and
			// clamps it.
			addOverlayViews();
			ocrPanel.setVisibility(View.VISIBLE);
			clampOcrPanel();

			stuckFixActive = false;
			overlayView.invalidate();

			// bursts of scroll or content events fall back to the cached node list
			if (System.currentTimeMillis() - lastEventTime > 100L || (eventType != AccessibilityEvent.TYPE_VIEW_SCROLLED && eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)) {
				burstEventCount = 0;
			} else {
				burstEventCount++;
			}

			eventCount++;
			int updateIndex = eventCount;

			// Deferred path: redraw the cached nodes now, and schedule one full walk 100 ms later;
			// newer events make earlier scheduled walks return without doing anything.
			if (eventPosted || burstEventCount >= 3) {
				NullLogger.log("POSTING EVENT");
				traverseCachedNodes(event);
				eventPosted = true;
				// The event is recycled once this callback returns, so the delayed walk keeps a copy.
				final AccessibilityEvent postedEvent = AccessibilityEvent.obtain(event);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (eventCount != updateIndex) {
							return;
						}
						eventPosted = false;
						handleWindowEvent(postedEvent);
					}
				}, 100L);
			} else {
				handleWindowEvent(event);
			}

			lastEventTime = System.currentTimeMillis();
		} else {
			// Event from any other package: cached items are redrawn first, then the branches
			// decide whether the overlay stays, hides its panel or is removed.
			if (overlayAttached) {
				traverseCachedNodes(event);
			}
			refreshTrackedPackage();
			if (trackedPackage != null) {
				// Window and notification changes from other packages keep the overlay. The panel
				// is hidden only for a window change coming from a package other than this app.
				if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
						|| eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
					NullLogger.log("Not processing event because event package does not match tracked package");
					if (eventType != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
							&& packageName != null
							&& !getApplicationContext().getPackageName().equals(packageName.toString())) {
						ocrPanel.setVisibility(View.INVISIBLE);
					}
				} else if (packageName == null) {
					NullLogger.log("Removing view because event package name is null");
					removeOverlay(true);
				} else if (isIgnoredPackage(packageName)) {
					// For the listed system packages, content changes only hide the panel; any
					// other event type removes the overlay but keeps the notification.
					if (eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
						NullLogger.log("Removing view because of possible system event");
						removeOverlay(true);
					} else {
						NullLogger.log("Ignoring system event because of invalid event type");
						ocrPanel.setVisibility(View.INVISIBLE);
					}
				} else if (stuckFixActive && getApplicationContext().getPackageName().equals(packageName.toString())) {
					NullLogger.log("Stuck fix running");
				} else {
					NullLogger.log("Removing view because event package does not match tracked package");
					removeOverlay(false);
				}
			} else {
				NullLogger.log("Removing view because no package is tracked");
				removeOverlay(false);
			}
		}
	}

	/**
	 * Tears down everything built in onServiceConnected that holds resources: the windows, the
	 * notification, the translation view and the capturer.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		NullLogger.log("Service destroyed");
		removeOverlay(false);
		translationView.shutdown();
		ocrProcessor.release();
	}

	@Override
	public void onInterrupt() {
		NullLogger.log("Service interrupted");
		NullLogger.log("------------------------------");
		NullLogger.log("Service interrupted");
		NullLogger.log("------------------------------");
		translationView.shutdown();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onServiceConnected() {
		NullLogger.log("Service connected");
		NullLogger.log("------------------------------");
		NullLogger.log("Service connected");
		NullLogger.log("------------------------------");
		preferences = new PreferenceStore(this);
		preferences.setHasCapturePermission(false);
		orientationListener = new OrientationChangeListener(this);
		notificationManager = getSystemService(NotificationManager.class);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (windowManager == null) {
			throw new RuntimeException("Failed to initialize window manager");
		}
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		overlayView = new OcrOverlayView(this);
		overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		ocrProcessor = new ScreenCapturer(this, overlayView, new ScreenCapturer.Callback() {
			@Override
			public void onFailure() {
				onOcrFailed();
			}

			@Override
			public void onResult(ScreenCapturer.OcrBlock rootBlock) {
				showOcrResult(rootBlock);
			}

			@Override
			public void onProgress() {
				showOcrProgress();
			}
		});

		translationView = new TranslationView(this);

		// create overlay
		overlayContainer = new FrameLayout(this);
		// FrameLayout draws children in order, so overlayView is drawn on top of the translation
		// view.
		overlayContainer.addView(translationView.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		overlayContainer.addView(overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// create ocr panel
		ocrPanel = (FrameLayout) layoutInflater.inflate(R.layout.ocr_layout, null, false);
		captureButton = ocrPanel.findViewById(R.id.ocrCaptureButton);
		clearButton = ocrPanel.findViewById(R.id.ocrClearButton);
		progressView = ocrPanel.findViewById(R.id.ocrProgress);
		removeButton = ocrPanel.findViewById(R.id.removeOcrButton);

		// Capture and clear use the drag listener, so they can move the panel; the remove button
		// takes plain clicks only.
		captureButton.setOnTouchListener(new DragTouchListener(new Runnable() {
			@Override
			public void run() {
				requestOcr();
			}
		}));

		clearButton.setOnTouchListener(new DragTouchListener(new Runnable() {
			@Override
			public void run() {
				clearOcrResult();
			}
		}));

		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				disableOcr();
			}
		});

		createNotificationChannel();

		refreshTrackedPackage();

		NullLogger.log("Service initialization finished");
	}

	/**
	 * Hides the whole panel and stops accessibility walks until the capturer reports progress, a
	 * result or a failure.
	 */
	private void requestOcr() {
		NullLogger.log("Requesting OCR!");
		ocrProcessing = true;
		ocrRequested = true;
		ocrResultShown = false;
		ocrPanel.setVisibility(View.GONE);
		ocrProcessor.requestCapture();
	}

	/**
	 * Redraws an item only when the node still exists, is visible, has the same text and size (its
	 * position may differ), and does not need refitting. An animated item that moved restarts its
	 * animation and is left out of this frame and of collectedNodes, so it returns only with the
	 * next full walk.
	 */
	private void reuseTextRegion(@NonNull AccessibilityNode node) {
		if (!node.refresh()) {
			return;
		}
		if (!node.isVisibleToUser()) {
			return;
		}
		CharSequence text = node.getText();
		if (text != null && text.length() > 1) {
			Rect screenRect = scratchRect;
			node.getBoundsInScreen(screenRect);
			if (screenRect.width() >= 5 && screenRect.height() >= 5) {
				OverlayItem item = textRegions.obtainItem(node.hashCode());
				Rect lastBounds = item.lastBounds;

				if (item.sourceText != null
						&& text.equals(item.sourceText)
						&& (item.isAnimated || !item.needsFit)
						&& screenRect.width() == lastBounds.width()
						&& screenRect.height() == lastBounds.height()) {
					if (item.isAnimated && !lastBounds.equals(screenRect)) {
						item.phase = OverlayItem.AnimPhase.DELAY_APPEARING;
						item.phaseProgress = 0.0f;
						return;
					}
					lastBounds.set(screenRect);
					collectedNodes.add(node);
					overlayView.addItem(item);
				}
			}
		}
	}

	private void showOcrProgress() {
		ocrPanel.setVisibility(View.VISIBLE);
		captureButton.setVisibility(View.GONE);
		removeButton.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the buttons and clears the capture flags, then rebuilds the overlay from the last
	 * known root.
	 */
	private void onOcrFailed() {
		NullLogger.log("OCR Fail");
		ocrProcessing = false;
		ocrRequested = false;
		ocrResultShown = false;
		captureButton.setVisibility(View.VISIBLE);
		removeButton.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.INVISIBLE);
		ocrPanel.setVisibility(View.VISIBLE);
		if (lastRootNode != null) {
			traverseFromRoot(lastRootNode);
		}
	}

	/**
	 * ocrProcessing stays set after a result so accessibility events do not replace the captured
	 * items; it is cleared in clearOcrResult.
	 */
	private void showOcrResult(ScreenCapturer.OcrBlock rootBlock) {
		ocrRequested = false;
		ocrResultShown = true;
		ocrPanel.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.INVISIBLE);
		clearButton.setVisibility(View.VISIBLE);
		removeButton.setVisibility(View.VISIBLE);
		// An empty result shows a short toast on the view's thread and then clears, which also
		// restores the accessibility overlay.
		if (rootBlock.children.length == 0) {
			overlayView.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(AccessibilityService.this, R.string.empty_ocr, Toast.LENGTH_SHORT).show();
				}
			});
			overlayView.invalidate();
			clearOcrResult();
			return;
		}
		traverseFromNode(new OcrNodeWrapper(rootBlock));
	}

	private void clearOcrResult() {
		NullLogger.log("Removing OCR result");
		// Walking an empty block tree starts a new frame that obtains no items, which removes
		// every captured-text item before the flags are reset.
		traverseFromNode(new OcrNodeWrapper(new ScreenCapturer.OcrBlock(new ScreenCapturer.OcrBlock[0])));
		ocrProcessing = false;
		ocrResultShown = false;
		captureButton.setVisibility(View.VISIBLE);
		clearButton.setVisibility(View.GONE);
		removeButton.setVisibility(View.VISIBLE);
		if (lastRootNode != null) {
			traverseFromRoot(lastRootNode);
		}
	}

	/**
	 * Removes the panel and saves the setting as off for the tracked app, so the next
	 * refreshTrackedPackage keeps it off; the overlay is then rebuilt from the last known root.
	 */
	private void disableOcr() {
		NullLogger.log("Disable OCR");
		removeOcrPanel();
		ocrEnabled = false;
		if (trackedPackage != null) {
			preferences.setOcrEnabledForApp(trackedPackage.toString(), false);
		}
		if (lastRootNode != null) {
			traverseFromRoot(lastRootNode);
		}
	}

}
