package com.calvabex.myhome_section;

import android.text.TextUtils;

import com.calvabex.model.SectionStoriesModel;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * My Home (the type 17 section): the sections the user chose, in the user's order (ids in
 * UserPrefs), with their stories.
 */
public class MyHomeSectionModel extends SectionStoriesModel {

    private static MyHomeSectionModel instance = null;
    private final int myHomeSectionId;

    private MyHomeSectionModel(int myHomeSectionId) {
        this.myHomeSectionId = myHomeSectionId;
    }

    /** Null when there is no My Home section. */
    public static synchronized MyHomeSectionModel getInstance() {
        SectionHandler.NewsSection myHome = SectionHandler.findSectionByType(17);
        if (myHome == null)
            instance = null;
        else if (instance == null || instance.myHomeSectionId != myHome.mSectionId)
            instance = new MyHomeSectionModel(myHome.mSectionId);
        return instance;
    }

    /** The chosen sections; until the user has chosen (nothing stored), the first three list sections. */
    public ArrayList<SectionHandler.NewsSection> getSectionList() {
        String ids = UserPrefs.getMyHomeSectionIds();
        if (TextUtils.isEmpty(ids)) {
            List<SectionHandler.NewsSection> lists = TimeLineHelper.getSelectableSections();
            return new ArrayList<>(lists.subList(0, Math.min(3, lists.size())));
        }
        ArrayList<SectionHandler.NewsSection> sections = new ArrayList<>();
        for (String id : TextUtils.split(ids, ",")) {
            SectionHandler.NewsSection section = id.isEmpty() ? null : SectionHandler.getSection(Long.parseLong(id));
            if (section != null && !sections.contains(section))
                sections.add(section);
        }
        return sections;
    }

    /** Saves the user's choice (null: none) and drops the stories of the old one. */
    public void setSectionList(List<SectionHandler.NewsSection> sections) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (sections != null)
            for (SectionHandler.NewsSection section : sections)
                ids.add(section.mSectionId);
        // a lone comma stores "chose none", which an empty value (never chosen) cannot
        UserPrefs.setMyHomeSectionIds(ids.isEmpty() ? "," : TextUtils.join(",", ids));
        clearStories();
    }

    @Override
    public List<SectionHandler.NewsSection> getSections() {
        return getSectionList();
    }

    /** True: My Home shows the alert table itself, so the section front leaves it out. */
    public boolean isShowAlerts() {
        return "true".equalsIgnoreCase(AppConfig.getValue("myhome_show_alerts"));
    }
}
