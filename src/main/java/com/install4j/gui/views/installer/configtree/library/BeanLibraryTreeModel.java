package com.install4j.gui.views.installer.configtree.library;

import com.welneria.internal.gui.tree.CategoryTreeNode;
import com.welneria.internal.gui.tree.RootTreeNode;
import com.install4j.api.beaninfo.Install4JBeanInfo;
import com.install4j.config.beans.ConfigBean;
import com.install4j.gui.views.installer.beaninfos.InternalBeanInfo;

import java.beans.BeanInfo;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.tree.DefaultTreeModel;

/**
 * The library of beans that can be added, sorted into categories. A manifest resource gives the
 * order and categories, in sections of "Name: bean class" and "Category: name" lines. Beans it
 * does not list follow in the order given, filed under the category of their bean info, and beans
 * without a category sit directly under the root. Internal bean infos are left out.
 */
public class BeanLibraryTreeModel extends DefaultTreeModel {

    /**
     * The filter may be null to accept every bean info.
     */
    public BeanLibraryTreeModel(String resourcePath, String[] classNames, Predicate<BeanInfo> filter) {
        super(new RootTreeNode());
        RootTreeNode root = (RootTreeNode) getRoot();
        Map<String, String> manifestCategories = readManifest(resourcePath);
        Set<String> knownClassNames = new LinkedHashSet<>(Arrays.asList(classNames));
        Set<String> orderedClassNames = new LinkedHashSet<>();
        for (String className : manifestCategories.keySet()) {
            if (knownClassNames.contains(className)) {
                orderedClassNames.add(className);
            }
        }
        orderedClassNames.addAll(knownClassNames);

        Map<String, CategoryTreeNode> categoryNodes = new LinkedHashMap<>();
        for (String className : orderedClassNames) {
            BeanInfo beanInfo = ConfigBean.findBeanInfo(loadClass(className));
            if (beanInfo.getClass().isAnnotationPresent(InternalBeanInfo.class) || (filter != null && !filter.test(beanInfo))) {
                continue;
            }
            String category = manifestCategories.get(className);
            if (category == null) {
                category = (String) beanInfo.getBeanDescriptor().getValue(Install4JBeanInfo.ATTRIBUTE_CATEGORY);
            }
            BeanInfoNode node = new BeanInfoNode(beanInfo);
            if (category == null) {
                root.add(node);
            } else {
                categoryNodes.computeIfAbsent(category, name -> {
                    CategoryTreeNode categoryNode = new CategoryTreeNode(name);
                    root.add(categoryNode);
                    return categoryNode;
                }).add(node);
            }
        }
    }

    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown bean class " + className, e);
        }
    }

    /**
     * Maps bean class names to categories in manifest order. A missing resource gives an empty map.
     */
    private static Map<String, String> readManifest(String resourcePath) {
        Map<String, String> categories = new LinkedHashMap<>();
        InputStream in = BeanLibraryTreeModel.class.getResourceAsStream(resourcePath);
        if (in == null) {
            return categories;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String className = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Name:")) {
                    className = line.substring("Name:".length()).trim();
                    categories.put(className, null);
                } else if (line.startsWith("Category:") && className != null) {
                    categories.put(className, line.substring("Category:".length()).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return categories;
    }
}
