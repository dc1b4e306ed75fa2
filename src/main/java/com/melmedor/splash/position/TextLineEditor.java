/*
 * Edits one splash text line, meaning its text, X and Y position, font size, bold flag and color,
 * laid out in three rows. loadSettings fills the widgets from a TextLineSettings and saveSettings
 * writes them back, so the widgets hold the working copy in between. PositionDialog reads the
 * color and positions through the getters and writes new positions through the setters. The color
 * button opens a chooser and reports a changed color as a "color" property change.
 */
package com.melmedor.splash.position;

import com.welneria.internal.annotation.MaybeNull;
import com.welneria.internal.gui.ColorIcon;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.text.EnhancedTextField;
import com.melmedor.config.splash.TextLineSettings;
import com.melmedor.gui.splash.EditorContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class TextLineEditor extends JPanel implements ActionListener {

    /**
     * Bounds of the font size spinner, in points.
     */
    private static final int MIN_FONT_SIZE = 4;
    private static final int MAX_FONT_SIZE = 72;

    private JTextField textField;
    private JSpinner xSpinner;
    private JSpinner ySpinner;
    private JCheckBox boldCheckBox;
    private JSpinner fontSizeSpinner;
    private JLabel colorLabel;
    private ColorIcon colorSwatch;
    private JButton colorButton;
    private EditorContext owner;
    private String labelText;
    /**
     * Used only in the color chooser title; a colorName of "text" gives "Choose color for the
     * text".
     */
    private String colorName;
    /**
     * Optional help text; when it is null the text field is added without a help panel.
     */
    @MaybeNull
    private String hint;

    public TextLineEditor(EditorContext owner, String labelText, String colorName, @MaybeNull String hint) {
        this.owner = owner;
        this.labelText = labelText;
        this.colorName = colorName;
        this.hint = hint;
        // Components are created before layout and listeners, since both use them.
        initComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the color button is registered with this listener.
        if (e.getSource() == colorButton) {
            chooseColor();
        }
    }

    public void loadSettings(TextLineSettings textLineSettings) {
        textField.setText(textLineSettings.getText(false));
        xSpinner.setValue(textLineSettings.getX());
        ySpinner.setValue(textLineSettings.getY());
        boldCheckBox.setSelected(textLineSettings.isBold());
        fontSizeSpinner.setValue(textLineSettings.getFontSize());
        // The stored color value is turned into a Color for the swatch, and saveSettings turns it
        // back with fromColor.
        colorSwatch.setColor(GuiUtil.toColor(textLineSettings.getColorValue()));
    }

    public void saveSettings (TextLineSettings textLineSettings) {
        textLineSettings.setText(textField.getText());
        // The casts assume each spinner holds Integer values, as the default SpinnerNumberModel
        // starts with one.
        textLineSettings.setX(((Integer)xSpinner.getValue()).intValue());
        textLineSettings.setY(((Integer)ySpinner.getValue()).intValue());
        textLineSettings.setBold(boldCheckBox.isSelected());
        textLineSettings.setFontSize(((Integer)fontSizeSpinner.getValue()).intValue());
        textLineSettings.setColorValue(GuiUtil.fromColor(colorSwatch.getColor()));
    }

    public Color getColor() {
        return colorSwatch.getColor();
    }

    public int getXPosition() {
        return ((Integer)xSpinner.getValue()).intValue();
    }

    public void setXPosition(int x) {
        xSpinner.setValue(x);
    }

    public int getYPosition() {
        return ((Integer)ySpinner.getValue()).intValue();
    }

    public void setYPosition(int y) {
        ySpinner.setValue(y);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Applies the state to each input widget one by one rather than to the panel itself.
        textField.setEnabled(enabled);
        xSpinner.setEnabled(enabled);
        ySpinner.setEnabled(enabled);
        boldCheckBox.setEnabled(enabled);
        fontSizeSpinner.setEnabled(enabled);
        colorButton.setEnabled(enabled);
    }

    private void initComponents() {
        textField = new EnhancedTextField();
        textField.putClientProperty("showI18nVariables", Boolean.TRUE);
        // Positions range from 0 to 1000 in steps of 1.
        xSpinner = createSpinner(0, 1000, 1);
        ySpinner = createSpinner(0, 1000, 1);
        boldCheckBox = new JCheckBox("Bold");
        fontSizeSpinner = createSpinner(MIN_FONT_SIZE, MAX_FONT_SIZE, 1);
        colorSwatch = createColorSwatch();
        colorLabel = new JLabel(colorSwatch);
        colorButton = GuiUtil.createColorButton();
    }

    private JSpinner createSpinner(int min, int max, int stepSize) {
        // Bounds are set on the default model, whose starting value is the Integer 0.
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(min);
        model.setMaximum(max);
        model.setStepSize(stepSize);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(4);
        return spinner;
    }

    private void addListeners() {
        colorButton.addActionListener(this);
    }

    private void layoutComponents() {
        // Two columns with the second one growing; each "newline" starts a new row and "split"
        // packs several components into one cell.
        setLayout(new MigLayout("insets 0", "[][grow]", "[][][]"));
        JComponent textFieldWithLabel =
                ComponentLayout.attachLabel(new JLabel(labelText), textField);
        add(textFieldWithLabel);
        // The context decorates the text field, and the decorated component, not the bare field,
        // is what gets added.
        JComponent textFieldWithComment = owner.getTextFieldDecorator().decorate(textField);
        if (hint != null) {
            HelpTextPanel.addWithHelp(textFieldWithComment, "growx", this, hint);
        } else {
            add(textFieldWithComment, "growx");
        }

        add(ComponentLayout.attachLabel(new JLabel("Position:"), xSpinner), "newline");
        add(GuiUtil.wrapLabel(ComponentLayout.attachLabel(new JLabel("X ="), xSpinner)), "split");
        add(xSpinner);
        add(GuiUtil.wrapLabel(ComponentLayout.attachLabel(new JLabel("Y ="), ySpinner)), "gapleft 10");
        HelpTextPanel.addWithHelp(ySpinner, this, "The origin of the coordinate system is the top left corner of the splash screen window.<p>Use the \"Position Text Lines Visually\" button below to position the text line interactively on the splash screen image.</p>");
        add(ComponentLayout.attachLabel(new JLabel("Font:"), boldCheckBox), "newline");
        add(fontSizeSpinner, "split");
        add(ComponentLayout.attachLabel(new JLabel("pt "), fontSizeSpinner), "split");
        add(boldCheckBox, "split, gapleft unrel");
        add(ComponentLayout.attachLabel(new JLabel("Color:"), colorButton), "gapleft para");
        add(colorLabel);
        add(colorButton);
    }

    private void chooseColor() {
        String title = "Choose color for the " + colorName;
        // showDialog returns null when the user cancels, so the old color is kept.
        Color color = JColorChooser.showDialog(owner.getParentWindow(), title,
                colorSwatch.getColor());
        if (color != null) {
            Color oldColor = colorSwatch.getColor();
            colorSwatch.setColor(color);
            // Listeners get the old and the new color; Swing fires nothing when both are equal,
            // e.g. when the current color is chosen again.
            firePropertyChange("color", oldColor, color);
        }
        // Repaints either way, so the label shows the swatch's current color.
        colorLabel.repaint();
    }

    // Square swatch sized slightly smaller than a text field's height
    private ColorIcon createColorSwatch() {
        ColorIcon colorSwatch = new ColorIcon(Color.BLACK, Color.BLACK);
        // A text field's preferred height minus 2 gives the side length, e.g. 22 pixels yields a
        // 20 by 20 swatch.
        int height = new EnhancedTextField(" ").getPreferredSize().height - 2;
        colorSwatch.setIconWidth(height);
        colorSwatch.setIconHeight(height);
        return colorSwatch;
    }
}
