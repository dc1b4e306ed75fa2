package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.FormPanelContainer;
import com.install4j.api.screens.Screen;

import java.io.Serializable;

/**
 * A screen whose content is made of configurable form components.
 */
public class FormScreen implements Screen, FormPanelContainer, Serializable {
    private String title = "Form";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
