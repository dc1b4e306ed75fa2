/*
 * Stores one id/text pair as a configuration item and exposes it to a key-value table, mapping the
 * key to the id and the value to the text. In XML it is a "message" element with "id" and "text"
 * child elements.
 */
package com.melmedor.config.items;

import com.welneria.internal.gui.KeyValueTable;
import com.melmedor.config.ConfigRoot;
import com.melmedor.config.ConfigItem;

import org.jdom2.Element;

public class Message
  extends ConfigItem
  implements KeyValueTable.Entry
{
  public static final String MESSAGE = "message";
  public static final String ID = "id";
  public static final String TEXT = "text";
  private String id = "";
  private String text = "";
  
  public Message(ConfigRoot baseConfig)
  {
    super(baseConfig);
  }
  
  @Override
  public String getKey()
  {
    return getId();
  }
  
  @Override
  public void setKey(String value)
  {
    // Table edits go through the setters, so they raise the same property change as direct edits.
    setId(value);
  }
  
  @Override
  public String getValue()
  {
    return getText();
  }
  
  @Override
  public void setValue(String value)
  {
    setText(value);
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public void setId(String id)
  {
    firePropertyChange("id", this.id, id);
    this.id = id;
  }
  
  public String getText()
  {
    return this.text;
  }
  
  public void setText(String text)
  {
    firePropertyChange("text", this.text, text);
    this.text = text;
  }
  
  @Override
  public void writeXml(Element parentElement)
  {
    Element element = new Element("message");
    writeChildText(element, "id", this.id);
    writeChildText(element, "text", this.text);
    // The element is appended straight to the parent.
    parentElement.addContent(element);
  }
  
  @Override
  public void readXml(Element element)
  {
    // Fields are assigned directly, so reading XML fires no property change.
    this.id = readChildText(element, "id", this.id);
    this.text = readChildText(element, "text", this.text);
  }
}
