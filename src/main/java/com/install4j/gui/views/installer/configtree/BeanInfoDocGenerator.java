/*
 * Generates XML help-topic files in the working directory from the installer language list, the
 * variable definitions, the bean library trees and the property tables of sample config beans.
 * generateAll initializes first, then writes languages, variables, component trees and config
 * property files in that order. Each file is opened with writeHeader, closed with writeFooter and
 * written in ISO-8859-1. Each description passes through writeDescription, which checks it as
 * restricted HTML and stops the run with a RuntimeException on the first description that fails.
 * Property files come either from a property table's rows or from BeanInfo property descriptors
 * ordered by PropertyComparator.
 */
package com.install4j.gui.views.installer.configtree;

import com.welneria.internal.gui.IconReference;
import com.welneria.internal.gui.tree.BaseTreeNode;
import com.welneria.internal.gui.tree.CategoryTreeNode;
import com.welneria.internal.gui.tree.RootTreeNode;
import com.welneria.internal.text.XmlUtil;
import com.welneria.internal.util.DescriptorUtil;
import com.melmedor.util.InstallerLanguages;
import com.install4j.Install4JApplication;
import com.install4j.api.beaninfo.EnumerationMapEntry;
import com.install4j.api.beaninfo.VisibilityDiscriminator;
import com.install4j.config.Project;
import com.install4j.config.VariableResolver;
import com.install4j.config.beans.ActionConfig;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.ConfigBean;
import com.install4j.config.beans.ConfigType;
import com.install4j.config.beans.FormComponentConfig;
import com.install4j.config.beans.FormComponentGroupConfig;
import com.install4j.config.beans.GroupConfig;
import com.install4j.config.beans.ScreenConfig;
import com.install4j.config.beans.StyleConfig;
import com.install4j.config.variables.VariableInfo;
import com.install4j.gui.views.installer.actions.ActionIcons;
import com.install4j.gui.views.installer.actions.ActionPropertyTable;
import com.install4j.gui.views.installer.beaninfos.enumeration.EnumerationModel;
import com.install4j.gui.views.installer.configtree.library.BeanInfoNode;
import com.install4j.gui.views.installer.configtree.library.BeanLibraryTreeModel;
import com.install4j.gui.views.installer.core.ApplicationPropertyTable;
import com.install4j.gui.views.installer.core.InstallerView;
import com.install4j.gui.views.installer.formcomponents.FormComponentGroupPropertyTable;
import com.install4j.gui.views.installer.formcomponents.FormComponentIcons;
import com.install4j.gui.views.installer.formcomponents.FormComponentPropertyTable;
import com.install4j.gui.views.installer.formcomponents.FormComponentsView;
import com.install4j.gui.views.installer.screens.ScreenIcons;
import com.install4j.gui.views.installer.screens.ScreenPropertyTable;
import com.install4j.runtime.beans.actions.control.RunScriptAction;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.install4j.runtime.beans.formcomponents.TextfieldComponent;
import com.install4j.runtime.beans.groups.ActionGroup;
import com.install4j.runtime.beans.groups.HorizontalFormComponentGroup;
import com.install4j.runtime.beans.groups.ScreenGroup;
import com.install4j.runtime.beans.groups.VerticalFormComponentGroup;
import com.install4j.runtime.beans.screens.FormScreen;
import com.install4j.runtime.beans.styles.FormStyle;
import com.jidesoft.grid.Property;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParserFactory;

import org.jdom2.JDOMException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class BeanInfoDocGenerator {

    /**
     * Callback that writeDocument runs between the opening and closing ul, so a caller supplies
     * only the list items. It declares no checked exceptions, so the lambdas passed in can only
     * print to the writer or throw unchecked exceptions.
     */
    @FunctionalInterface
    interface WriterAction {
        void invoke(PrintWriter writer);
    }

    /**
     * Bean descriptor attribute whose String value, when present, writeBeanInfo prints as a second
     * description block after the short description, validated like the first.
     */
    public static final String EXTRA_HELP_KEY = "extraHelp";
    /**
     * Numeric references rather than &nbsp;, because XML only predefines the five basic entities
     * and a numeric reference needs no DTD declaration.
     */
    private static final String NBSP = "&#160;&#160;";

    // tags that may appear in descriptions besides the enclosing html element
    private static final Set<String> ALLOWED_TAGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("a", "b", "p", "tt", "br")));

    /**
     * Writes the help topics into the working directory.
     */
    public static void main(String[] args) throws IOException, JDOMException {
        generateAll(args);
    }

    /**
     * The two init calls run before any file is written, so every bean info and property table
     * queried below is read after ConfigBean.initialize. args is passed in from main but not read
     * here.
     */
    public static void generateAll(String[] args) throws IOException, JDOMException {
        Install4JApplication.init(null);

        ConfigBean.initialize();

        writeLanguageList();
        writeVariables();

        writeComponentDocs();

        writeConfigDocs();
    }

    /**
     * Each language becomes one li holding its name followed by its id in brackets. For example, a
     * name "German" with id "de" gives "German [de]". Name and id are printed without escaping.
     */
    private static void writeLanguageList() throws FileNotFoundException, UnsupportedEncodingException {
        PrintWriter printWriter = new PrintWriter("generated_languages.xml", "ISO-8859-1");
        writeHeader(printWriter);

        printWriter.println("<ul>");
        final List<InstallerLanguages.Entry> allLanguages = InstallerLanguages.getInstance().getLanguages();
        for (InstallerLanguages.Entry languageInfo : allLanguages) {
            printWriter.print("<li>");
            printWriter.print(languageInfo.getName());
            printWriter.print(" [");
            printWriter.print(languageInfo.getId());
            printWriter.print("]");
            printWriter.print("</li>");
        }
        printWriter.println("</ul>");

        writeFooter(printWriter);
        printWriter.close();
    }

    /**
     * Three variable lists go to three separate files through the same writer, one file per list.
     */
    private static void writeVariables() throws FileNotFoundException, UnsupportedEncodingException {
        writeConfigItems(VariableResolver.VARIABLE_DEFINITIONS, "generated_compilerVariables.xml");
        writeConfigItems(VariableResolver.LAUNCHER_VARIABLE_DEFINITIONS, "generated_launcherVariables.xml");
        writeConfigItems(VariableResolver.INSTALLER_VARIABLE_DEFINITIONS, "generated_installerVariables.xml");
    }

    /**
     * Each tree is built from a manifest resource plus the class names of one config type. The
     * default icon is used for any bean whose descriptor has no 16x16 icon attribute.
     */
    private static void writeComponentDocs() throws FileNotFoundException, UnsupportedEncodingException {
        writeTree("/com/install4j/gui/views/installer/beaninfos/screens.mf", ConfigType.SCREEN.getClassNames(), "generated_screens.xml", (IconReference) ScreenIcons.DEFAULT);
        writeTree("/com/install4j/gui/views/installer/beaninfos/actions.mf", ConfigType.ACTION.getClassNames(), "generated_actions.xml", (IconReference) ActionIcons.DEFAULT);
        writeTree("/com/install4j/gui/views/installer/beaninfos/formcomponents.mf", ConfigType.FORM_COMPONENT.getClassNames(), "generated_formComponents.xml", (IconReference) FormComponentIcons.DEFAULT);
    }

    /**
     * Order matters. Each setConfig replaces the bean the table shows, and each file holds only the
     * properties missing from the list passed in. The installer and custom application files both
     * diff against the application-with-path list, which itself holds only the additions over the
     * base application. Vertical and horizontal layout groups both diff against the generic layout
     * group.
     */
    private static void writeConfigDocs() throws IOException, JDOMException {
        // A project created from null that serves only as the owner each sample config below is
        // given.
        Project dummyProject = Project.create(null);

        // This view supplies the application, screen, action and group tables. The form component
        // tables come from a separate FormComponentsView further down.
        InstallerView installerView = new InstallerView(null);
        ApplicationPropertyTable applicationTable = installerView.getApplicationTable();

        // Each setConfig must come before the write call that reads properties from this table.
        applicationTable.setConfig(new ApplicationConfig(dummyProject, new GenericApplication()));
        List<Property> baseApplicationProperties = writeProperties(applicationTable, "generated_applicationProperties.xml");
        applicationTable.setConfig(new ApplicationConfig(dummyProject, new GenericApplicationWithPath()));
        List<Property> applicationWithPathProperties = writeNewProperties(applicationTable, "generated_applicationWithPathProperties.xml", baseApplicationProperties);
        applicationTable.setConfig(new ApplicationConfig(dummyProject, new InstallerApplication()));
        writeNewProperties(applicationTable, "generated_installerProperties.xml", applicationWithPathProperties);
        applicationTable.setConfig(new ApplicationConfig(dummyProject, new CustomApplication()));
        writeNewProperties(applicationTable, "generated_customApplicationProperties.xml", applicationWithPathProperties);

        // Screens, actions and form components are written through writeItems. That writes only
        // BeanProperty rows, with their children nested after them, for one sample bean of each
        // kind.
        ScreenPropertyTable screenTable = installerView.getScreenTable();
        screenTable.setConfig(new ScreenConfig(dummyProject, new FormScreen()));
        writeItems(screenTable, "generated_screenProperties.xml");

        ActionPropertyTable actionTable = installerView.getActionTable();
        actionTable.setConfig(new ActionConfig(dummyProject, new RunScriptAction()));
        writeItems(actionTable, "generated_actionProperties.xml");

        FormComponentsView formComponentsView = new FormComponentsView(null, null);
        FormComponentPropertyTable formComponentTable = formComponentsView.getFormComponentTable();
        formComponentTable.setConfig(new FormComponentConfig(dummyProject, new TextfieldComponent()));
        writeItems(formComponentTable, "generated_formComponentProperties.xml");

        // Styles use no property table here. The form style's properties come straight from its
        // BeanInfo descriptors, ordered by PropertyComparator.
        writePropertyDescriptors(new StyleConfig(dummyProject, new FormStyle()), "generated_formStyleProperties.xml");

        GroupPropertyTable groupTable = installerView.getGroupTable();
        groupTable.setConfig(new GroupConfig(dummyProject, new ScreenGroup()));
        // The action group file holds only what ActionGroup adds over the screen group's list,
        // matched by property name.
        List<Property> baseActionGroupProperties = writeProperties(groupTable, "generated_controlFlowGroupProperties.xml");
        groupTable.setConfig(new GroupConfig(dummyProject, new ActionGroup()));
        writeNewProperties(groupTable, "generated_actionGroupProperties.xml", baseActionGroupProperties);

        FormComponentGroupPropertyTable formComponentGroupTable = formComponentsView.getFormComponentGroupTable();
        // The generic layout group's full list is the base for both the vertical and the
        // horizontal group files below.
        formComponentGroupTable.setConfig(new FormComponentGroupConfig(dummyProject, new GenericLayoutGroup()));
        List<Property> baseFormComponentProperties = writeProperties(formComponentGroupTable, "generated_layoutGroupProperties.xml");
        formComponentGroupTable.setConfig(new FormComponentGroupConfig(dummyProject, new VerticalFormComponentGroup()));
        writeNewProperties(formComponentGroupTable, "generated_verticalLayoutGroupProperties.xml", baseFormComponentProperties);
        formComponentGroupTable.setConfig(new FormComponentGroupConfig(dummyProject, new HorizontalFormComponentGroup()));
        writeNewProperties(formComponentGroupTable, "generated_horizontalLayoutGroupProperties.xml", baseFormComponentProperties);
    }

    /**
     * With an empty base list nothing is filtered out, so the file gets every listed property. The
     * returned list can then serve as the base for later diffs.
     */
    private static List<Property> writeProperties(BeanPropertyTable<?> propertyTable, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
        return writeNewProperties(propertyTable, fileName, Collections.emptyList());
    }

    // writes only the properties that are not already contained in baseProperties and returns all properties
    private static List<Property> writeNewProperties(BeanPropertyTable<?> propertyTable, String fileName, List<Property> baseProperties) throws FileNotFoundException, UnsupportedEncodingException {
        // The table's current bean is passed back to initBean before its properties are read, so
        // the list belongs to the bean from the last setConfig.
        propertyTable.initBean(propertyTable.getBean());
        List<Property> properties = propertyTable.getProperties();
        // Matching is by name only. A property whose name appears in the base list is dropped even
        // if its display name or description differ. For example, base {a, b} and properties {a,
        // b, c} write only c.
        List<Property> newProperties = properties.stream().filter(property -> baseProperties.stream().noneMatch(baseProperty -> baseProperty.getName().equals(property.getName()))).collect(Collectors.toList());
        // With onlyDiscriminated false, every row except category rows and the
        // external-parametrization flags is written, and children are not visited.
        writeDocument(fileName, printWriter -> writePropertyList(printWriter, newProperties, false));
        // The full list is returned, not newProperties, so a later diff against it excludes
        // everything this bean has, including what its own base had.
        return properties;
    }

    /**
     * collectProperties fills the list. onlyDiscriminated true then limits output to BeanProperty
     * rows and descends into their children.
     */
    private static void writeItems(BeanPropertyTable<?> propertyTable, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
        List<Property> itemList = new ArrayList<>();
        propertyTable.collectProperties(itemList);
        writeDocument(fileName, printWriter -> writePropertyList(printWriter, itemList, true));
    }

    /**
     * The BeanInfo is read inside the callback, so the descriptors are fetched after the header
     * and opening ul have been printed.
     */
    private static void writePropertyDescriptors(ConfigBean config, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
        writeDocument(fileName, printWriter -> {
            PropertyDescriptor[] propertyDescriptors = config.getBeanInfo().getPropertyDescriptors();
            writeSortedProperties(printWriter, propertyDescriptors);
        });
    }

    private static void writeDocument(String fileName, WriterAction performAction) throws FileNotFoundException, UnsupportedEncodingException {
        // Creates or truncates the file. The charset given here must match the encoding that
        // writeHeader declares in the XML declaration.
        PrintWriter printWriter = new PrintWriter(fileName, "ISO-8859-1");
        writeHeader(printWriter);

        printWriter.println("<ul>");
        performAction.invoke(printWriter);
        printWriter.println("</ul>");

        writeFooter(printWriter);
        printWriter.close();
    }

    /**
     * Each variable becomes one li whose title is the name, plus the escaped category in brackets
     * when the category is not empty. For example, name "x" and category "Paths" give title="x
     * [Paths]". The name itself is printed unescaped. The validated description forms the li body.
     */
    private static void writeConfigItems(List<? extends VariableInfo> variableInfos, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
        PrintWriter printWriter = new PrintWriter(fileName, "ISO-8859-1");
        writeHeader(printWriter);

        printWriter.println("<ul>");
        for (VariableInfo variableInfo : variableInfos) {
            printWriter.print("<li title=\"");
            printWriter.print(variableInfo.getName());
            String category = variableInfo.getCategory();
            if (!category.isEmpty()) {
                printWriter.print(" [");
                printWriter.print(XmlUtil.escape(category, false, true));
                printWriter.print("]");
            }
            printWriter.println("\">");
            writeDescription(printWriter, variableInfo.getDescription());
            printWriter.println();
            printWriter.print("</li>");
        }
        printWriter.println("</ul>");

        writeFooter(printWriter);
        printWriter.close();
    }

    /**
     * Walks only two levels of the library tree: top-level categories with their bean children,
     * and top-level beans. A category with no children is skipped entirely, heading included. Each
     * child of a category is cast to BeanInfoNode, so a category must hold only bean nodes.
     */
    private static void writeTree(String resourcePath, String[] classNames, String fileName, IconReference defaultIcon) throws FileNotFoundException, UnsupportedEncodingException {
        PrintWriter printWriter = new PrintWriter(fileName, "ISO-8859-1");
        writeHeader(printWriter);

        BeanLibraryTreeModel sortedTreeModel = new BeanLibraryTreeModel(resourcePath, classNames, null);
        RootTreeNode rootNode = (RootTreeNode) sortedTreeModel.getRoot();
        int childCount = rootNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            BaseTreeNode node = (BaseTreeNode) rootNode.getChildAt(i);
            if (node instanceof CategoryTreeNode) {
                CategoryTreeNode sortedCategoryNode = (CategoryTreeNode) node;
                int categoryChildCount = sortedCategoryNode.getChildCount();
                if (categoryChildCount != 0) {
                    writeCategory(printWriter, sortedCategoryNode);
                    for (int j = 0; j < categoryChildCount; j++) {
                        BeanInfoNode beanInfoNode = (BeanInfoNode) sortedCategoryNode.getChildAt(j);
                        writeBeanInfo(printWriter, beanInfoNode, defaultIcon);
                    }
                }
            } else if (node instanceof BeanInfoNode) {
                writeBeanInfo(printWriter, (BeanInfoNode) node, defaultIcon);
            }
        }

        writeFooter(printWriter);
        printWriter.close();
    }

    /**
     * The declared encoding must match the charset each caller passes to PrintWriter. The title is
     * always "Template". The helptopic and body elements opened here are closed by writeFooter.
     */
    private static void writeHeader(PrintWriter printWriter) {
        printWriter.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        printWriter.println("<!DOCTYPE helptopic PUBLIC \"urn:docs.example:help:helptopic\" \"http://docs.example/dtd/helptopic.dtd\">");
        printWriter.println("<helptopic>");
        printWriter.println("<title>Template</title>");
        printWriter.println("<body>");
    }

    private static void writeFooter(PrintWriter printWriter) {
        printWriter.println("</body>");
        printWriter.println("</helptopic>");
    }

    /**
     * The image copy path starts with the projectRootDir system property. When that property is
     * unset, the empty default makes the path relative to the working directory. The category name
     * from toString is printed unescaped.
     */
    private static void writeCategory(PrintWriter printWriter, CategoryTreeNode category) {
        String imageRoot = System.getProperty("projectRootDir", "");
        printWriter.print("<p padding-top=\"16px\" padding-bottom=\"8px\" pdf-padding-top=\"10pt\" pdf-padding-bottom=\"5pt\">" +
                "<image src=\"folder_closed_16.png\" copyFrom=\"" + imageRoot + "../ejt/modules/swing/resources/com/welneria/framework/gui/images/\"/>" +
                NBSP);
        printWriter.print("<b>Category: ");
        printWriter.print(category.toString());
        printWriter.println("</b></p>");
    }

    /**
     * Prints an icon, the escaped display name in bold, and an indented div with the short
     * description and the optional extra help. The icon comes from the descriptor's "icon16x16"
     * attribute, or from defaultIcon when that attribute is absent. The images are copied from
     * under projectRootDir, just as in writeCategory.
     */
    private static void writeBeanInfo(PrintWriter printWriter, BeanInfoNode beanInfoNode, IconReference defaultIcon) {
        BeanInfo beanInfo = beanInfoNode.getBeanInfo();
        BeanDescriptor beanDescriptor = beanInfo.getBeanDescriptor();
        printWriter.println();

        IconReference icon = DescriptorUtil.getValue(beanDescriptor, "icon16x16", defaultIcon, IconReference.class);
        printWriter.print("<p><image src=\"");
        printWriter.print(icon.getFileName());
        String imageRoot = System.getProperty("projectRootDir", "");
        printWriter.print("\" copyFrom=\"" + imageRoot + "modules/install4j/resources/com/install4j/images/\"/>" +
                NBSP);
        printWriter.print("<b>");
        // Only the display name is escaped. The descriptions below are printed as HTML and are
        // only validated.
        printWriter.print(XmlUtil.escape(beanDescriptor.getDisplayName(), false, false));
        printWriter.println("</b></p>");
        printWriter.println("<div padding-left=\"24px\" padding-bottom=\"8px\" pdf-padding-left=\"16pt\" pdf-padding-bottom=\"5pt\">");

        writeDescription(printWriter, beanDescriptor.getShortDescription());

        String extraDescription = DescriptorUtil.getValue(beanDescriptor, EXTRA_HELP_KEY, null, String.class);
        if (extraDescription != null) {
            writeDescription(printWriter, extraDescription);
        }

        printWriter.println("</div>");

        // property descriptions are not written here, only checked
        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
        if (propertyDescriptors.length > 0) {
            for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
                validateHtml(propertyDescriptor.getShortDescription());
            }
        }
    }

    /**
     * Sorts a copy, so the original array keeps BeanInfo order and is passed on whole for parent
     * lookups. List.sort is stable, so properties the comparator rates equal keep their BeanInfo
     * order.
     */
    private static void writeSortedProperties(PrintWriter printWriter, PropertyDescriptor[] properties) {
        PropertyComparator comparator = new PropertyComparator(properties);
        List<PropertyDescriptor> descriptorList = new ArrayList<PropertyDescriptor>(Arrays.asList(properties));
        descriptorList.sort(comparator);
        for (PropertyDescriptor propertyDescriptor : descriptorList) {
            writePropertyDoc(printWriter, propertyDescriptor, properties);
        }
    }

    /**
     * Rows are skipped if they are category rows or external-parametrization flags recognised by
     * their name prefix. In discriminated mode, rows that are not BeanProperty are skipped as
     * well. A skipped row's children are skipped with it, because the recursion happens only after
     * a row is written.
     */
    private static void writePropertyList(PrintWriter printWriter, List<Property> properties, boolean onlyDiscriminated) {
        for (Property property : properties) {
            if (onlyDiscriminated && !(property instanceof BeanProperty)) {
                continue;
            }
            if (property.isCategoryRow()) {
                continue;
            }
            if (property.getName().startsWith("__install4j$externalParametrizationEnabled#")) {
                continue;
            }
            printWriter.print("<li title=\"");
            printWriter.print(XmlUtil.escape(property.getDisplayName(), false, true));
            String category = property.getCategory();
            // A null or empty category adds nothing to the title, so the title is just the escaped
            // display name.
            if (category != null && category.length() > 0) {
                printWriter.print(" [" + XmlUtil.escape(category, false, true) + "]");
            }
            printWriter.print("\">");
            writeDescription(printWriter, property.getDescription());

            // Only a row nested under another Property gets a visibility note, which describes the
            // parent and the discriminator attached to this row.
            if (property.getParent() instanceof Property) {
                Property parent = (Property) property.getParent();
                VisibilityDiscriminator visibilityDiscriminator = BeanPropertyTable.getVisibilityDiscriminator(property);
                writeVisibilityNote(printWriter, parent.getDisplayName(), parent.getType(), visibilityDiscriminator);
            }

            printWriter.println("</li>");
            if (onlyDiscriminated && property.hasChildren()) {
                writePropertyList(printWriter, property.getChildren(), true);
            }
        }
    }

    /**
     * A boolean or Boolean parent always yields "selected". Any other parent needs a
     * discriminator. Every enumeration entry of the parent's type is then tested, and the names of
     * those that make the property visible are listed. For example, with entries A, B and C where
     * only B is visible, the note reads set to "B". With A and C visible, it reads set to one of
     * [A, C], using List.toString. With no discriminator, or no entry visible, nothing is printed.
     */
    private static void writeVisibilityNote(PrintWriter printWriter, String displayName, Class<?> parentType, VisibilityDiscriminator visibilityDiscriminator) {
        String start = "<p>This property is only visible if \"" + displayName + "\" is ";
        String end = ".</p>";
        if (parentType == boolean.class || parentType == Boolean.class) {
            printWriter.print(start + "selected" + end);
        } else if (visibilityDiscriminator != null) {
            EnumerationModel enumerationModel = new EnumerationModel(parentType, null);

            List<String> visibleModes = new ArrayList<>();
            for (EnumerationMapEntry modeMapEntry : enumerationModel.getEnumerationMapEntries()) {
                // The discriminator is called with null in place of a bean, so only the entry
                // value decides.
                if (visibilityDiscriminator.isVisible(null, modeMapEntry.getObject())) {
                    visibleModes.add(modeMapEntry.getName());
                }
            }
            if (visibleModes.size() == 1) {
                printWriter.print(start + "set to " + "\"" + visibleModes.get(0) + "\"" + end);
            } else if (visibleModes.size() > 1) {
                printWriter.print(start + "set to one of " + visibleModes.toString() + end);
            }
        }
    }

    /**
     * The check runs before printing, so an invalid description never reaches the file. The
     * description is written raw, as HTML markup, not as escaped text.
     */
    private static void writeDescription(PrintWriter printWriter, String description) {
        validateHtml(description);
        printWriter.println(description);
    }

    // fails if the description is not well-formed or uses tags outside ALLOWED_TAGS
    private static void validateHtml(String description) {
        try {
            // Wrapping the description in html lets plain text or several sibling elements parse
            // as one document. The first html element seen is the wrapper. Any later html element,
            // or any tag outside ALLOWED_TAGS, throws.
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<html>" + description + "</html>")), new DefaultHandler() {
                boolean rootSeen;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if (!rootSeen && qName.equals("html")) {
                        rootSeen = true;
                    } else {
                        if (!ALLOWED_TAGS.contains(qName)) {
                            throw new SAXException("Disallowed tag \"" + qName + "\"");
                        }
                    }
                }

                // DefaultHandler ignores recoverable parse errors by default. Rethrowing them
                // makes those errors fail validation too, just like fatal errors.
                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
        } catch (Exception e) {
            // The message joins the parser's message with the full description, so the faulty text
            // can be found in the output. The original exception is not attached as the cause.
            throw new RuntimeException(e.getMessage() + " for " + description);
        }
    }

    /**
     * Skips descriptors whose display name is empty or only whitespace. The bracketed category is
     * the property's own "propertyCategory" value. This can differ from the topmost ancestor's
     * category that the comparator groups by.
     */
    private static void writePropertyDoc(PrintWriter printWriter, PropertyDescriptor propertyDescriptor, PropertyDescriptor[] properties) {
        String displayName = propertyDescriptor.getDisplayName();
        if (displayName.trim().length() == 0) {
            return;
        }
        printWriter.print("<li title=\"");
        printWriter.print(XmlUtil.escape(displayName, false, true));
        String category = DescriptorUtil.getStringValue(propertyDescriptor, "propertyCategory", null);
        if (category != null) {
            printWriter.print(" [" + XmlUtil.escape(category, false, true) + "]");
        }
        printWriter.print("\">");
        writeDescription(printWriter, propertyDescriptor.getShortDescription());

        String parent = DescriptorUtil.getValue(propertyDescriptor, "parentProperty", null, String.class);
        // A note is written only when "parentProperty" names a descriptor present in the same
        // array. A parent name with no matching descriptor is ignored silently.
        if (parent != null) {
            PropertyDescriptor parentDescriptor = findPropertyByName(parent, properties);
            if (parentDescriptor != null) {
                VisibilityDiscriminator visibilityDiscriminator = DescriptorUtil.getValue(propertyDescriptor, "visibilityDiscriminator", null, VisibilityDiscriminator.class);
                writeVisibilityNote(printWriter, parentDescriptor.getDisplayName(), parentDescriptor.getPropertyType(), visibilityDiscriminator);
            }
        }
        printWriter.println("</li>");
    }

    /**
     * Linear scan that returns the first descriptor with exactly this name, or null when none
     * matches.
     */
    public static PropertyDescriptor findPropertyByName(String name, PropertyDescriptor[] properties) {
        for (PropertyDescriptor property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    // orders by the category of the topmost parent property, then by sort key
    private static class PropertyComparator implements Comparator {
        /**
         * The full descriptor array, kept so that parent names can be resolved while sorting.
         */
        private PropertyDescriptor[] descriptors;

        public PropertyComparator(PropertyDescriptor[] descriptors) {
            this.descriptors = descriptors;
        }

        /**
         * Categories are compared case-sensitively with String.compareTo. Within one category, the
         * sortKey difference decides only when both keys exist. For example, keys 3 and 7 give -4,
         * so key 3 sorts first. If either key is missing, the two properties rate equal.
         */
        public int compareProperties(PropertyDescriptor descriptor1, PropertyDescriptor descriptor2) {
            String category1 = getCategoryName(descriptor1);
            String category2 = getCategoryName(descriptor2);
            int c = category1.compareTo(category2);
            if (c != 0) {
                return c;
            }

            Integer key1 = getSortKey(descriptor1);
            Integer key2 = getSortKey(descriptor2);
            if (key1 != null && key2 != null) {
                return key1 - key2;
            }
            return 0;
        }

        private Integer getSortKey(PropertyDescriptor descriptor) {
            return DescriptorUtil.getValue(descriptor, "sortKey", null, Integer.class);
        }

        /**
         * Follows the parentProperty chain up to the topmost ancestor, so child properties sort
         * inside their root's category. For example, if c's parent is b and b's parent is a with
         * category "Messages", c sorts under "Messages". A root with no category falls back to
         * "Configuration".
         */
        private String getCategoryName(PropertyDescriptor descriptor) {
            PropertyDescriptor parentDescriptor = descriptor;
            while (getParentName(parentDescriptor) != null) {
                parentDescriptor = findPropertyByName(getParentName(parentDescriptor), descriptors);
            }
            String category = DescriptorUtil.getStringValue(parentDescriptor, "propertyCategory", null);
            if (category == null) {
                return "Configuration";
            } else {
                return category;
            }
        }

        private String getParentName(PropertyDescriptor descriptor) {
            return DescriptorUtil.getValue(descriptor, "parentProperty", null, String.class);
        }

        /**
         * Raw Comparator, so the arguments are cast. Only PropertyDescriptor elements may be
         * sorted with it.
         */
        @Override
        public int compare(Object o1, Object o2) {
            return compareProperties((PropertyDescriptor) o1, (PropertyDescriptor) o2);
        }
    }
}
