/*
 * Builds and holds an in-memory tree of sections from stored section rows, and tracks which
 * section is currently shown. The tree has main sections, each with one level of sub-sections.
 * initSections turns rows into NewsSection objects through createSection, which maps a type name
 * to a numeric type, fills ad settings from the parent or from app config, and records home-page
 * state. It then appends app-defined sections, attaches children, and drops parents whose children
 * were all excluded. Lookups scan the shared static list by id, type or label. loadSection and
 * related methods set the current section and notify the single registered listener. Most methods
 * expect initSections to have run: those that do not rebuild the list catch the resulting
 * exception and return null, false or nothing.
 */
package com.calvabex.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.alertbar.BreakingNewsAlertBar;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.model.LiveTVSection;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.StationsModel;
import com.calvabex.timeline.TimeLineHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SectionHandler {

	/**
	 * Null until initSections runs. Each run replaces it with a new list, so a list obtained
	 * earlier through getSectionList keeps the old contents.
	 */
	protected static List<NewsSection> mMainSectionList = null;
	/**
	 * Set to the default section by initSections and changed by the load and set methods. It can
	 * be null.
	 */
	protected static NewsSection mCurrentSection = null;
	/**
	 * Only one listener is kept; a later call to setOnSectionChangeListener replaces the earlier
	 * one.
	 */
	private static OnSectionChangeListener mOnSectionChangeListener = null;
	/**
	 * Set from the label of a "menu" section when createSection builds one.
	 */
	private static String mHomePageTitle = null;

	/**
	 * Becomes true when a "menu" section is built, and nothing here sets it back to false, even
	 * when initSections runs again.
	 */
	private static boolean mShowHomePage = false;
    /**
     * The last "deeplink" section built by createSection. It is kept out of the section tree, and
     * a later deeplink row overwrites it.
     */
    protected static NewsSection deepLinkSection = null;


	/**
	 * Two sections are equal when their mSectionId values match, whatever their other fields hold.
	 */
	public static class NewsSection implements Serializable {
		private static final long serialVersionUID = 1L;
		public static final int BREAKING_NEWS_SECTION_ID = -98;
		public static final int SEARCH_SECTION_ID = -99;
        public static int PUSH_STORY_SECTION_ID = -97;
		/**
		 * Ids for app-defined sections count down from here, so the first one gets -88 and the
		 * next -89.
		 */
		private static int lastAllocatedSectionId = -88;
		public int mSectionId;
		public int mParentId;
		public String mLabel; //Title
		public String mUrl;
		public String mIconUrl;
		public String mProductCode;
		public boolean mUseFeatureStory;
		/**
		 * createSection sets a code between 2 and 21, and initSections gives app-defined sections
		 * 12.
		 */
		public int mSectionType = 1;
		public int mInlineAdFrequency;
		public String mParentLabel; //Parent Title;
		public String mDfpBannerAd; //Banner Ad
		public String mDfpFullPageAdPortrait; //Full Page Ad
		public String mDfpFullPageAdLandscape; //Full Page Landscape Ad
		public String mPrerollAdUrl;

		//Array of Json
		public String mBannerAdJson;
		public String mNativeAdJson;
		public String mInterstitialAdJson;
		public String mSearchTerm = null;

		/**
		 * Filled by the attach step in initSections, and holds only direct children.
		 */
		public List<NewsSection> mSubSectionList = null;

		public String mInfo = null;
		public Object mExtraInfo = null;
		public int mUiFlags = 0;

		private static int getNextSectionId() {
			// Post-decrement returns the current value and then lowers the counter, so successive
			// calls give -88, -89, -90.
			return lastAllocatedSectionId--;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof NewsSection))
				return false;
			NewsSection that = (NewsSection) o;
			return mSectionId == that.mSectionId;
		}

		@Override
		public int hashCode() {
			// Hashes only the id, to stay consistent with equals.
			return Objects.hash(mSectionId);
		}

		public NewsSection() {
		}

		/**
		 * Makes a shallow copy: the sub-section list and mExtraInfo are shared with the source
		 * object, not duplicated.
		 */
		public NewsSection(NewsSection copy) {
			this.mSectionId = copy.mSectionId;
			this.mParentId = copy.mParentId;
			this.mLabel = copy.mLabel;
			this.mUrl = copy.mUrl;
			this.mIconUrl = copy.mIconUrl;
			this.mProductCode = copy.mProductCode;
			this.mUseFeatureStory = copy.mUseFeatureStory;
			this.mSectionType = copy.mSectionType;
			this.mInlineAdFrequency = copy.mInlineAdFrequency;
			this.mParentLabel = copy.mParentLabel;
			this.mDfpBannerAd = copy.mDfpBannerAd;
			this.mDfpFullPageAdPortrait = copy.mDfpFullPageAdPortrait;
			this.mDfpFullPageAdLandscape = copy.mDfpFullPageAdLandscape;
			this.mPrerollAdUrl = copy.mPrerollAdUrl;
			this.mBannerAdJson = copy.mBannerAdJson;
			this.mNativeAdJson = copy.mNativeAdJson;
			this.mInterstitialAdJson = copy.mInterstitialAdJson;
			this.mSearchTerm = copy.mSearchTerm;
			this.mSubSectionList = copy.mSubSectionList;
			this.mInfo = copy.mInfo;
			this.mExtraInfo = copy.mExtraInfo;
			this.mUiFlags = copy.mUiFlags;
		}

		@Override
		public String toString() {
			// A top-level section prints just its label; a child prints like "[News] Local".
			if (mParentLabel == null)
				return mLabel;
			return "[" + mParentLabel + "] " + mLabel;
		}

		/**
		 * This overload is picked at compile time when the argument's static type is NewsSection,
		 * and it returns false for null.
		 */
		public boolean equals(NewsSection section) {
			return (section != null) && this.mSectionId == section.mSectionId;
		}
	}

	public interface OnSectionChangeListener {
		void onSectionChanged(NewsSection section, boolean closeMenu);

		void onLiveAudioSectionSelected(NewsSection section);
	}

	public static boolean canShowHomePage() {
		return mShowHomePage;
	}

	public static String getHomePageTitle() {
		return mHomePageTitle;
	}

	public static List<NewsSection> getSectionList() {
		return mMainSectionList;
	}

	public static void setOnSectionChangeListener(OnSectionChangeListener onSectionChangeListener) {
		mOnSectionChangeListener = onSectionChangeListener;
	}

	/**
	 * Starts a one-off background download of the live-TV feed. It runs only when the section's
	 * info is non-empty and is not the text "null", and the feed is neither initialized nor
	 * already downloading.
	 */
	private static void checkForLiveTVSection(NewsSection newsSection) {
		try {
			if (newsSection != null && newsSection.mInfo != null && newsSection.mInfo.length() > 0 && !newsSection.mInfo.equalsIgnoreCase("null")
					&& !LiveTVSection.getInstance().isLiveTVSectionInitialized() && !LiveTVSection.getInstance().isDownloading()) {
				// The flag is raised before the task is queued, so a second call made while the
				// task is still running skips this branch.
				LiveTVSection.getInstance().setDownloading(true);
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(() -> {
					LiveTVSection.getInstance().initLiveTVFeed(newsSection);
					LiveTVSection.getInstance().setDownloading(false);
				});
				// shutdown lets the queued task finish and then releases the executor's thread,
				// since no more tasks will be submitted.
				executor.shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the row is excluded for this device, has an unknown type name, is a
	 * deeplink, or throws while being built. canInclude receives true on non-phone devices.
	 */
	private static NewsSection createSection(SectionTable.Section dataSection, NewsSection parentSection) {
		try {
			if (dataSection.canInclude(!MFApp.isPhone())) {
				int sectionType;
				String typeName = dataSection.getSectionType();
				if (typeName.equalsIgnoreCase("myhome"))
					sectionType = 17;
				else if (typeName.equalsIgnoreCase("isay"))
					sectionType = 5;
				else if (typeName.equalsIgnoreCase("webkit"))
					sectionType = 6;
				else if (typeName.equalsIgnoreCase("list"))
					sectionType = 2;
				else if (typeName.equalsIgnoreCase("liveaudio"))
					sectionType = 3;
				else if (typeName.equalsIgnoreCase("stations"))
					sectionType = 14;
				else if (typeName.equalsIgnoreCase("baronweather"))
					sectionType = 10;
				else if (typeName.equalsIgnoreCase("nativeweather"))
					sectionType = 13;
                else if (typeName.equalsIgnoreCase("videochat"))
                    sectionType = 16;
				else if (typeName.equalsIgnoreCase("applink"))
					sectionType = 20;
                else if (typeName.equalsIgnoreCase("deeplink"))
                    sectionType = 21;
				else if (typeName.equalsIgnoreCase("menu")) {
					sectionType = 18; //a menu with one or more sections.
					// This side effect happens as soon as a menu row is mapped, and it affects
					// home-page handling for every section built afterward.
					mHomePageTitle = dataSection.getSectionLabel();
					mShowHomePage = true;
				} else
					return null;

				NewsSection newsSection = new NewsSection();
				newsSection.mSectionId = dataSection.getSectionId();
				newsSection.mParentId = dataSection.getParentId();
				newsSection.mLabel = dataSection.getSectionLabel();
				newsSection.mParentLabel = parentSection == null ? null : parentSection.mLabel;
				newsSection.mSectionType = sectionType;
				// Only certain types get a URL here; for the rest, mUrl stays null.
				newsSection.mUrl = getSectionUrl(dataSection, sectionType);
				newsSection.mProductCode = dataSection.getProductCode();
				newsSection.mUseFeatureStory = dataSection.getUseFeatureStory();
				newsSection.mInlineAdFrequency = dataSection.getInlineAdFrequency();

				// Each ad field falls back to the parent's already resolved value when the row's
				// value is empty, or to the app-wide default for a top-level section. For example,
				// a child with an empty banner JSON under a parent that took the AppConfig banner
				// ends up with that same banner.
				if (AppConfig.useDfpAds()) {
					newsSection.mBannerAdJson = dataSection.getBannerAds();
					if (TextUtils.isEmpty(newsSection.mBannerAdJson))
						newsSection.mBannerAdJson = parentSection == null ? AppConfig.getBannerAds() : parentSection.mBannerAdJson;
					newsSection.mInterstitialAdJson = dataSection.getInterstitialAds();
					if (TextUtils.isEmpty(newsSection.mInterstitialAdJson))
						newsSection.mInterstitialAdJson = parentSection == null ? AppConfig.getInterstitialAds() : parentSection.mInterstitialAdJson;
					newsSection.mDfpBannerAd = dataSection.getDfpBannerAd();
					if (TextUtils.isEmpty(newsSection.mDfpBannerAd))
						newsSection.mDfpBannerAd = parentSection == null ? AppConfig.getDfpBannerAd() : parentSection.mDfpBannerAd;
					newsSection.mDfpFullPageAdPortrait = dataSection.getDfpFullPageAdPortrait();
					if (TextUtils.isEmpty(newsSection.mDfpFullPageAdPortrait))
						newsSection.mDfpFullPageAdPortrait = parentSection == null ? AppConfig.getDfpFullPagePortraitAd() : parentSection.mDfpFullPageAdPortrait;
					newsSection.mDfpFullPageAdLandscape = dataSection.getDfpFullPageAdLandscape();
					if (TextUtils.isEmpty(newsSection.mDfpFullPageAdLandscape))
						newsSection.mDfpFullPageAdLandscape = parentSection == null ? AppConfig.getDfpFullPageAdLandscape() : parentSection.mDfpFullPageAdLandscape;
				}

				// Native and preroll ad settings are resolved whether or not DFP ads are enabled,
				// using the same parent-then-config fallback.
				newsSection.mNativeAdJson = dataSection.getNativeAds();
				if (TextUtils.isEmpty(newsSection.mNativeAdJson))
					newsSection.mNativeAdJson = parentSection == null ? AppConfig.getNativeAds() : parentSection.mNativeAdJson;
				newsSection.mPrerollAdUrl = dataSection.getPrerollAdUrl();
				if (TextUtils.isEmpty(newsSection.mPrerollAdUrl))
					newsSection.mPrerollAdUrl = parentSection == null ? AppConfig.getVideoAdUrl() : parentSection.mPrerollAdUrl;

				newsSection.mIconUrl = dataSection.getIconUrl();
				newsSection.mInfo = dataSection.getInfo();

                if (sectionType == 20) {
                    newsSection.mExtraInfo = dataSection.getExtraInfo();
                    // Creating an app-link section turns off the app widget.
                    Utils.enableAppWidget(MFApp.getContext(), false);
                } else if (sectionType == 21) {
                    // deep link sections are kept aside, not listed
                    deepLinkSection = newsSection;
                    return null;
                }

				// A missing icon is fetched only off the main thread, and only once a menu section
				// has set the home-page flag. Sections built before the menu row in the same pass
				// are not affected.
				if (Looper.myLooper() != Looper.getMainLooper() && mShowHomePage) {
					if (TextUtils.isEmpty(newsSection.mIconUrl)) {
						newsSection.mIconUrl = NetworkHelper.getSectionImage(MFApp.getContext(), newsSection, false);
						Log.e("MF-DEBUG", "NO-SECTION-THUMBNAIL: " + newsSection.mLabel);
					}
				}
				return newsSection;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the row's source URI for webkit, live audio, weather, stations, videochat and type
	 * 19 sections, and for any row whose parser type is "whiz_rss_stories". Every other row gets
	 * null.
	 */
	private static String getSectionUrl(SectionTable.Section dataSection, int sectionType) {
		if (sectionType == 6 || sectionType == 10
				|| sectionType == 13 || sectionType == 3
				|| sectionType == 19 || sectionType == 14
                || sectionType == 16
				|| (dataSection.getParserType() != null && dataSection.getParserType().equals("whiz_rss_stories"))
				) {
			return dataSection.getSourceUri();
		}
		return null;
	}

	public static NewsSection getDeepLinkSection() {
	    return deepLinkSection;
    }

	/**
	 * Returns the first match, checking each main section before its children, in list order.
	 * Passing the breaking-news id as a type returns the alert bar's section instead.
	 */
	public static NewsSection findSectionByType(int sectionType) {
		try {
			if (sectionType == NewsSection.BREAKING_NEWS_SECTION_ID) {
				return BreakingNewsAlertBar.getSection();
			}
			for (int i = 0; i < mMainSectionList.size(); i++) {
				if (mMainSectionList.get(i).mSectionType == sectionType) {
					return mMainSectionList.get(i);
				}
				List<NewsSection> subSections = mMainSectionList.get(i).mSubSectionList;
				if (subSections != null) {
					int size = subSections.size();
					for (int j = 0; j < size; j++) {
						if (subSections.get(j).mSectionType == sectionType) {
							return subSections.get(j);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	// Copies icon URLs from the loaded sections onto the given sections and saves them. For example: feed icon images
	public static void initHomePageSections(Context context, List<SectionTable.Section> mySections){

		// The input rows are changed in place, and every row is added whether or not it found a
		// match.
		List<SectionTable.Section> updatedSectionList= new ArrayList();
		if(mShowHomePage){
			for(int i=0; i < mySections.size();i++){
				SectionTable.Section curProductSection= mySections.get(i);

				//Get parent and sub-sections and search for a match with the current product section
				for(int j=0; j < mMainSectionList.size();j++){
					int productSectId= curProductSection.getSectionId();
					int curSectId= mMainSectionList.get(j).mSectionId;
					// When a main section has children, only the children's ids are compared and
					// the main section's own id is skipped.
					if(mMainSectionList.get(j).mSubSectionList.size()!=0){ //sub-sections exist

						List<NewsSection> subSectionList= mMainSectionList.get(j).mSubSectionList;
						for(int k=0; k < subSectionList.size();k++){
							if(curProductSection.getSectionId()==subSectionList.get(k).mSectionId){
								curProductSection.setIconUrl(subSectionList.get(k).mIconUrl);
								// This break leaves only the child loop, so the scan goes on
								// through the remaining main sections.
								break; //found match
							}
						}
					}
					else if(productSectId==curSectId){
						curProductSection.setIconUrl(mMainSectionList.get(j).mIconUrl);
						break; //found match
					}
				}
				updatedSectionList.add(curProductSection);
			}
			// Rows are saved only when a menu section has enabled the home page; otherwise this
			// method does nothing.
			Database.saveSections(updatedSectionList);
		}

	}

	/**
	 * Returns false when no rows can be loaded or an exception occurs. In both cases
	 * mMainSectionList has already been reset, and it is left empty or partly built.
	 */
	public static boolean initSections(Context context, List<SectionTable.Section> dataSections) {
		try {
			mMainSectionList = new ArrayList(0);
			if (dataSections == null) {
				// A null argument loads all rows from the table ordered by the "order" column. The
				// column name is quoted because ORDER is an SQL keyword.
				dataSections = SectionTable.getInstance().getSectionList(-1, "\"order\"");
				if (dataSections == null)
					return false;
			}
			int size = dataSections.size();
			for (int i = 0; i < size; i++) {
				SectionTable.Section section = dataSections.get(i);
				// First pass: rows with a parent id of zero or less become main sections. Rows
				// nested two or more levels deep are never attached anywhere.
				if (section.getParentId() <= 0) {
					NewsSection newsSection = createSection(section, null);
					checkForLiveTVSection(newsSection);
					if (newsSection != null)
						mMainSectionList.add(newsSection);
				}
			}

			// App-defined sections go after the stored ones, with type 12 and fresh negative ids.
			NewsSection[] customSections = MFApp.createSections();
			if (customSections != null) {
				for (NewsSection newsSection : customSections) {
					newsSection.mSectionType = 12;
					newsSection.mSectionId = NewsSection.getNextSectionId();
					mMainSectionList.add(newsSection);
				}
			}

			// Attach sub-sections; a parent whose children were all excluded is removed
			int index = 0;
			int deleteCount = 0;
			size = mMainSectionList.size();
			// size is fixed before the loop starts. Each removal raises deleteCount and steps
			// index back, so the slot is checked again after the list shifts. For example, in
			// [A,B,C] where all of B's child rows are excluded: at index 1, B is removed and
			// deleteCount becomes 1. Index returns to 1, which now holds C, and the loop bound
			// drops to 2.
			while (index < size - deleteCount) {
				List<NewsSection> subSectionList = new ArrayList(0);
				int parentId = mMainSectionList.get(index).mSectionId;
				boolean isParentMenu = false;
				for (SectionTable.Section section : dataSections) {
					if (section.getParentId() == parentId) {
						NewsSection newsSection = createSection(section, mMainSectionList.get(index));
						checkForLiveTVSection(newsSection);
						if (newsSection != null) {
							subSectionList.add(newsSection);
						}
						// Set when any row names this parent, even a row that createSection
						// rejects. That is how a parent whose children were all rejected gets
						// detected.
						isParentMenu = true;
					}
				}

				if (isParentMenu && subSectionList.size() == 0) {
					mMainSectionList.remove(index);
					deleteCount++;
					index--;
				} else {
					mMainSectionList.get(index).mSubSectionList = subSectionList;
				}
				index++;
			}

			// Runs after the children are attached, so a "myhome" section nested as a child also
			// prevents the timeline section from being added at the front.
			if (findSectionByType(17) == null) {
				NewsSection timelineSection = TimeLineHelper.getTimelineSection(context);
				if (timelineSection != null) {
					mMainSectionList.add(0, timelineSection);
				}
			}

			// The default is chosen without preferring the timeline, so an added timeline section
			// is passed over for any earlier qualifying section.
			mCurrentSection = getDefaultSection();
			if (findSectionByType(14) != null) {
				StationsModel stationModel = StationsModel.getInstance();
				if (stationModel != null)
					stationModel.getStationsListAsync();
			}
			if (findSectionByType(18) != null) {
				if (HomeSectionModel.getInstance() != null) {
					HomeSectionModel.getInstance().downloadLiveTVSectionFeed();
				}
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Prefetches content for the default section with the timeline allowed. Type 11 loads timeline
	 * content, type 2 loads that section's contents, and other types trigger nothing.
	 */
	public static void downloadFirstSectionContentIfNotTimeline(Context context) {
		NewsSection firstSection = getDefaultSection(true);
		if (firstSection != null) {
			if (firstSection.mSectionType == 11) {
				TimeLineHelper.getTimelineContent(context, true);
			} else if (firstSection.mSectionType == 2) {
				NetworkHelper.getSectionContents(context, firstSection, false);
			}
		}
	}

	public static NewsSection getDefaultSection() {
		return getDefaultSection(false);
	}

	// List, menu, my home, live audio, video chat and, if allowed, timeline sections can be shown first
	private static boolean canLoadAsDefaultSection(NewsSection newsSection, boolean timelineAsFirst) {
		return newsSection.mSectionType == 2
				|| newsSection.mSectionType == 18
				|| newsSection.mSectionType == 17
				|| newsSection.mSectionType == 3
                || newsSection.mSectionType == 16
				|| (timelineAsFirst && newsSection.mSectionType == 11);
	}

    /**
     * Rebuilds the list from the database when it is null.
     */
    public static NewsSection getFirstListSection() {
        try {
            NewsSection selectedSection = null;
            if (mMainSectionList == null) {
                Log.d("MF", "SectionHandler::getFirstListSection() mMainSectionList is NULL. Reinit...");
                SectionHandler.initSections(MFApp.getContext(), null);
            }
            // Falls back to the last main section when none is a list
            for (NewsSection mainSection : mMainSectionList) {
                // Picks the first main section of type 2, or the last main section when none is a
                // list.
                selectedSection = mainSection;
                if (mainSection.mSectionType == 2) {
                    break;
                }
            }
            if (selectedSection != null) {
                // When the chosen section has children, only a type 2 child is returned; if it has
                // none, the result is null. For example, a list section with children [webkit,
                // list "Local"] gives "Local", but with only a webkit child it gives null.
                if (selectedSection.mSubSectionList == null || selectedSection.mSubSectionList.size() == 0)
                    return selectedSection;
                for (NewsSection subSection : selectedSection.mSubSectionList) {
                    if (subSection.mSectionType == 2) {
                        return subSection;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

	/**
	 * Uses the same choice as getFirstListSection, but tests each section with
	 * canLoadAsDefaultSection. An empty list gives null.
	 */
	public static NewsSection getDefaultSection(boolean timelineAsFirst) {
		try {
			NewsSection selectedSection = null;
			// Falls back to the last main section when none can be loaded as default
			for (NewsSection aSection : mMainSectionList) {
				selectedSection = aSection;
				if (canLoadAsDefaultSection(aSection, timelineAsFirst)) {
					break;
				}
			}
			if (selectedSection != null) {
				if (selectedSection.mSubSectionList == null || selectedSection.mSubSectionList.size() == 0)
					return selectedSection;
				for (NewsSection subSection : selectedSection.mSubSectionList) {
					if (canLoadAsDefaultSection(subSection, timelineAsFirst)) {
						return subSection;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static NewsSection getSection(long sectionId) {
		try {
			// The breaking-news id returns the alert bar's section, which is not part of the tree.
			if (sectionId == NewsSection.BREAKING_NEWS_SECTION_ID) {
				return BreakingNewsAlertBar.getSection();
			}
			for (int i = 0; i < mMainSectionList.size(); i++) {
				// The long argument is compared with the int id after widening, so an id outside
				// the int range never matches.
				if (mMainSectionList.get(i).mSectionId == sectionId) {
					return mMainSectionList.get(i);
				}
				List<NewsSection> subSections = mMainSectionList.get(i).mSubSectionList;
				if (subSections != null) {
					int size = subSections.size();
					for (int j = 0; j < size; j++) {
						if (subSections.get(j).mSectionId == sectionId) {
							return subSections.get(j);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static List<String> getAllWebkitUrls() {
		List<String> urlList = new ArrayList<String>();
		try {
			// A main section with children contributes only its webkit children; the main
			// section's own URL counts only when it has no children.
			for (NewsSection mainSection : mMainSectionList) {
				List<NewsSection> subList = mainSection.mSubSectionList;
				if (subList != null && subList.size() > 0) {
					for (NewsSection subSection : subList) {
						if (subSection.mSectionType == 6) {
							urlList.add(subSection.mUrl);
						}
					}
				} else if (mainSection.mSectionType == 6) {
					urlList.add(mainSection.mUrl);
				}
			}
			return urlList;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returns null, not an empty list, when the scan throws, for example before the list is
		// built.
		return null;
	}

	public static NewsSection getSection(String label) {
		try {
			if (mMainSectionList == null) {
				SectionHandler.initSections(MFApp.getContext(), null);
			}
			for (int i = 0; i < mMainSectionList.size(); i++) {
				// Matching ignores case and returns the first hit, main sections before their
				// children. A null label never matches.
				if (mMainSectionList.get(i).mLabel.equalsIgnoreCase(label)) {
					return mMainSectionList.get(i);
				}
				List<NewsSection> subSections = mMainSectionList.get(i).mSubSectionList;
				if (subSections != null) {
					int size = subSections.size();
					for (int j = 0; j < size; j++) {
						if (subSections.get(j).mLabel.equalsIgnoreCase(label)) {
							return subSections.get(j);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static NewsSection getLiveAudioSection() {
		try {
			// Follows the same rule as getAllWebkitUrls: a main section with children is judged
			// only by those children.
			for (NewsSection mainSection : mMainSectionList) {
				List<NewsSection> subList = mainSection.mSubSectionList;
				if (subList != null && subList.size() > 0) {
					for (NewsSection subSection : subList) {
						if (subSection.mSectionType == 3) {
							return subSection;
						}
					}
				} else if (mainSection.mSectionType == 3) {
					return mainSection;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static ArrayList<NewsSection> getLiveAudioSections() {
		ArrayList<NewsSection> liveAudioList = new ArrayList<>();
		try {
			for (NewsSection mainSection : mMainSectionList) {
				List<NewsSection> subList = mainSection.mSubSectionList;
				if (subList != null && subList.size() > 0) {
					for (NewsSection subSection : subList) {
						if (subSection.mSectionType == 3) {
							liveAudioList.add(subSection);
						}
					}
				} else if (mainSection.mSectionType == 3) {
					liveAudioList.add(mainSection);
				}
			}
			return liveAudioList;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returns null on failure but an empty list when nothing matches.
		return null;
	}

	/**
	 * Does not check for null: a null section becomes current and is passed to the listener as is.
	 * With no listener, only the state changes.
	 */
	public static void loadSection(NewsSection selectedSection, boolean autoClose) {
		mCurrentSection = selectedSection;
		if (mOnSectionChangeListener != null)
			mOnSectionChangeListener.onSectionChanged(selectedSection, autoClose);
	}

	public static void loadDefaultSection(boolean autoClose) {
		// The assignment happens even when no default is found, so a null result clears the
		// current section.
		mCurrentSection = getDefaultSection(true);
		if (mCurrentSection != null)
			loadSection(mCurrentSection, autoClose);
	}

	public static boolean hasRadioSection() {
		NewsSection liveAudioSection = null;
		try {
			// Unlike getLiveAudioSection, this checks a main section's own type even when it has
			// children. The break at 637 leaves only the child loop, and the check after it stops
			// the outer loop.
			for (NewsSection mainSection : mMainSectionList) {
				if (mainSection.mSectionType == 3) {
					liveAudioSection = mainSection;
					break;
				}
				for (NewsSection subSection : mainSection.mSubSectionList) {
					if (subSection.mSectionType == 3) {
						liveAudioSection = subSection;
						break;
					}
				}
				if (liveAudioSection != null)
					break;
			}
		} catch (Exception ex) {
			// An exception ends the search, and the method then reports whatever had been found up
			// to that point.
			ex.printStackTrace();
		}
		return liveAudioSection != null;
	}

	public static void loadRadioSection() {
		NewsSection liveAudioSection = null;
		try {
			// Searches in the same order as hasRadioSection, and loads the first live audio
			// section found. When none is found, the current section stays as it was.
			for (NewsSection mainSection : mMainSectionList) {
				if (mainSection.mSectionType == 3) {
					liveAudioSection = mainSection;
					break;
				}
				for (NewsSection subSection : mainSection.mSubSectionList) {
					if (subSection.mSectionType == 3) {
						liveAudioSection = subSection;
						break;
					}
				}
				if (liveAudioSection != null)
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (liveAudioSection != null) {
			mCurrentSection = liveAudioSection;
			loadSection(mCurrentSection, false);
		}
	}

	/**
	 * The current section may be null, and it is passed to the listener unchanged.
	 */
	public static void reloadCurrentSection(boolean autoClose) {
		loadSection(mCurrentSection, autoClose);
	}

	public static NewsSection getCurrentSection() {
		return mCurrentSection;
	}

	public static void setCurrentSection(NewsSection section) {
		mCurrentSection = section;
	}

	/**
	 * Does nothing when the id is already current. Unlike getSection(long), it has no
	 * breaking-news case, and an unknown id leaves the current section unchanged without notifying
	 * anyone.
	 */
	public static void setCurrentSection(long sectionId) {
		if (mCurrentSection != null && mCurrentSection.mSectionId == sectionId)
			return;
		try {
			for (int i = 0; i < mMainSectionList.size(); i++) {
				if (mMainSectionList.get(i).mSectionId == sectionId) {
					mCurrentSection = mMainSectionList.get(i);
					loadSection(mCurrentSection, false);
					return;
				}
				List<NewsSection> subSections = mMainSectionList.get(i).mSubSectionList;
				if (subSections != null) {
					int size = subSections.size();
					for (int j = 0; j < size; j++) {
						if (subSections.get(j).mSectionId == sectionId) {
							mCurrentSection = subSections.get(j);
							loadSection(mCurrentSection, false);
							return;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
