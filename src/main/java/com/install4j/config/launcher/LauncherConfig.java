package com.install4j.config.launcher;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;


/**
 * One launcher of a project: the executable it generates plus how the installation integrates
 * it, i.e. its menu entry, whether it is hidden and, for services, whether the service is started.
 * The extra content is added to the generated desktop entry and systemd unit.
 */
public class LauncherConfig extends ConfigBean {
    static final String ELEMENT = "launcher";
    private static final String ID = "id";
    private static final String NAME = "displayName";
    private static final String MENU_NAME = "menuName";
    private static final String HIDDEN = "hidden";
    private static final String DISABLED = "disabled";
    private static final String START_SERVICE = "startService";
    private static final String DESKTOP_FILE = "desktopFile";
    private static final String SERVICE_FILE = "serviceFile";

    private String id = "";
    private String name = "";
    private String menuName = "";
    private boolean hidden;
    private boolean disabled;
    private boolean startService = true;
    private String desktopFileContent = "";
    private String serviceFileContent = "";
    private final com.melmedor.launcher.LauncherConfig melmeDorConfig;

    public LauncherConfig(ConfigRoot projectContext) {
        super(projectContext);
        melmeDorConfig = new com.melmedor.launcher.LauncherConfig(projectContext);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        fireStringPropertyChange(ID, this.id, id);
        this.id = id;
    }

    /**
     * The display name; the executable's name when empty.
     */
    public String getName(boolean resolve) {
        return name.isEmpty() ? melmeDorConfig.getExecutable().getName(resolve) : resolveText(name, resolve);
    }

    public void setName(String name) {
        fireStringPropertyChange(NAME, this.name, name);
        this.name = name;
    }

    /**
     * The name of the menu entry; "" means the display name.
     */
    public String getMenuName(boolean resolve) {
        return resolveText(menuName, resolve);
    }

    public void setMenuName(String menuName) {
        fireStringPropertyChange(MENU_NAME, this.menuName, menuName);
        this.menuName = menuName;
    }

    /**
     * A hidden launcher gets no menu entry.
     */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        firePropertyChange(HIDDEN, this.hidden, hidden);
        this.hidden = hidden;
    }

    /**
     * A disabled launcher is left out of all media files.
     */
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        firePropertyChange(DISABLED, this.disabled, disabled);
        this.disabled = disabled;
    }

    /**
     * For a service launcher: whether installation enables and starts the service.
     */
    public boolean isStartService() {
        return startService;
    }

    public void setStartService(boolean startService) {
        firePropertyChange(START_SERVICE, this.startService, startService);
        this.startService = startService;
    }

    public String getDesktopFileContent(boolean resolve) {
        return resolveText(desktopFileContent, resolve);
    }

    public void setDesktopFileContent(String desktopFileContent) {
        this.desktopFileContent = desktopFileContent;
    }

    public String getServiceFileContent(boolean resolve) {
        return resolveText(serviceFileContent, resolve);
    }

    public void setServiceFileContent(String serviceFileContent) {
        this.serviceFileContent = serviceFileContent;
    }

    public com.melmedor.launcher.LauncherConfig getMelmeDorConfig() {
        return melmeDorConfig;
    }

    /**
     * A copy that can be changed without affecting this launcher; without keepId it has no ID.
     */
    public LauncherConfig copy(boolean keepId) {
        LauncherConfig copy = new LauncherConfig(getProjectContext());
        Element element = new Element(ELEMENT);
        writeXml(element);
        copy.readXml(element.getChild(ELEMENT));
        if (!keepId) {
            copy.id = "";
        }
        return copy;
    }

    @Override
    public void writeXml(Element element) {
        Element launcherElement = new Element(ELEMENT);
        launcherElement.setAttribute(ID, id);
        writeAttribute(launcherElement, NAME, name, "");
        writeAttribute(launcherElement, MENU_NAME, menuName, "");
        writeAttribute(launcherElement, HIDDEN, hidden, false);
        writeAttribute(launcherElement, DISABLED, disabled, false);
        writeAttribute(launcherElement, START_SERVICE, startService, true);
        melmeDorConfig.writeXml(launcherElement);
        if (!desktopFileContent.isEmpty()) {
            launcherElement.addContent(new Element(DESKTOP_FILE).setText(desktopFileContent));
        }
        if (!serviceFileContent.isEmpty()) {
            launcherElement.addContent(new Element(SERVICE_FILE).setText(serviceFileContent));
        }
        element.addContent(launcherElement);
    }

    /**
     * Reads from the launcher's own element.
     */
    @Override
    public void readXml(Element element) {
        id = readString(element, ID, id);
        name = readString(element, NAME, name);
        menuName = readString(element, MENU_NAME, menuName);
        hidden = readBoolean(element, HIDDEN, hidden);
        disabled = readBoolean(element, DISABLED, disabled);
        startService = readBoolean(element, START_SERVICE, startService);
        melmeDorConfig.readXml(element);
        desktopFileContent = element.getChildText(DESKTOP_FILE) != null ? element.getChildText(DESKTOP_FILE) : desktopFileContent;
        serviceFileContent = element.getChildText(SERVICE_FILE) != null ? element.getChildText(SERVICE_FILE) : serviceFileContent;
    }


    @Override
    public String toString() {
        return getName(false);
    }
}
