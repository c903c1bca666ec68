/*
 * Unit tests for HTML display fields without a server. Page is a root container that registers
 * child names with their types and builds each through a factory, and request fakes an
 * HttpServletRequest with a proxy answering only getParameterValues and getParameterNames from a
 * map. Tests call mapRequestParameters with qualified names such as "Page.desc" and check the
 * field or its bound model. They cover model-bound fields, single and multi-select choice boxes,
 * values per tile of a tiled view, and check box mapping.
 */
package com.meltatra.jato.view.html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.view.BasicDisplayField;
import com.meltatra.jato.view.ContainerViewBase;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.TiledViewBase;
import com.meltatra.jato.view.View;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class HtmlFieldTest {

  /** A page whose children are made by the given factory, registered with their types. */
  static class Page extends ContainerViewBase {
    Function<String, View> factory;

    /**
     * Names and types alternate, so the array needs an even length or the loop reads past its end.
     */
    Page(String name, Function<String, View> factory, Object... namesAndTypes) {
      super(null, name);
      this.factory = factory;
      for (int i = 0; i < namesAndTypes.length; i += 2) {
        registerChild((String) namesAndTypes[i], (Class) namesAndTypes[i + 1]);
      }
    }

    /**
     * The factory gets the child name; the test fields are built with a null parent.
     */
    protected View createChild(String name) {
      return factory.apply(name);
    }
  }

  static HttpServletRequest request(Map<String, String[]> params) {
    // Every other method returns null, which fails with NullPointerException for methods returning
    // a primitive.
    return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
        new Class[] {HttpServletRequest.class}, (proxy, method, args) ->
            method.getName().equals("getParameterValues") ? params.get(args[0])
            : method.getName().equals("getParameterNames")
                ? Collections.enumeration(params.keySet()) : null);
  }

  @Test
  public void boundFieldShowsAndStoresTheModelField() throws Exception {
    DefaultModel model = new DefaultModel();
    model.setValue("calname", "Work");
    // "title" is bound to calname with initial value "", "desc" to caldesc with initial value
    // "none".
    Page page = new Page("Page", name -> name.equals("title")
        ? new StaticTextField(null, model, "title", "calname", "")
        : new TextField(null, model, "desc", "caldesc", "none"), "title", StaticTextField.class,
        "desc", TextField.class);

    // The bound field shows the model's "Work" instead of its initial "".
    assertEquals("Work", page.getDisplayFieldValue("title"));
    // caldesc is not set yet, so the initial value "none" is shown.
    assertEquals("none", page.getDisplayFieldValue("desc"));
    // The mapped request value is stored into the bound model field.
    page.mapRequestParameters(request(Map.of("Page.desc", new String[] {"Team"})));
    assertEquals("Team", model.getValue("caldesc"));

    // without default values, a field not set in the model reads null, not its initial value
    model.setValues("caldesc", null);
    // Turns off the fallback to initial values that made "none" appear above.
    model.setUseDefaultValues(false);
    assertNull(page.getDisplayFieldValue("desc"));
  }

  @Test
  public void choiceFieldsKeepTheChosenOptions() throws Exception {
    OptionList options = new OptionList(new String[] {"One", "Two", "Three"},
        new String[] {"1", "2", "3"});
    Page page = new Page("Page", name -> {
      ComboBox box = name.equals("combo") ? new ComboBox(null, name, "1")
          : new ListBox(null, name, (Object) null);
      box.setOptions(options);
      // Only "list" allows several values.
      box.setMultiSelect(name.equals("list"));
      return box;
    }, "combo", ComboBox.class, "list", ListBox.class);
    ComboBox combo = (ComboBox) page.getChild("combo");
    // Before any mapping the default "1" counts as selected.
    assertTrue(combo.isSelected("1"));

    Map<String, String[]> params = new HashMap<>();
    params.put("Page.combo", new String[] {"2"});
    params.put("Page.list", new String[] {"1", "3"});
    page.mapRequestParameters(request(params));

    // The single posted value "2" replaces the default "1".
    assertEquals("2", combo.getValue());
    assertTrue(combo.isSelected("2"));
    assertFalse(combo.isSelected("1"));
    ListBox list = (ListBox) page.getChild("list");
    // The list keeps both posted values in order.
    assertArrayEquals(new Object[] {"1", "3"}, list.getValues());
    assertTrue(list.isSelected("3"));
    assertFalse(list.isSelected("2"));
  }

  @Test
  public void fieldOfATiledViewHoldsAValuePerTile() throws Exception {
    ContainerViewBase page = new ContainerViewBase(null, "Page") {};
    TiledViewBase tiles = new TiledViewBase(page, "rows") {
      protected View createChild(String name) {
        return new BasicDisplayField(this, name);
      }
    };
    tiles.registerChild("cond", BasicDisplayField.class);
    // The default model becomes the primary model; a size of 2 makes two tiles, each child holding
    // one value per tile.
    tiles.setPrimaryModel(tiles.getDefaultModel());
    tiles.getPrimaryModel().setSize(2);
    ((DisplayField) tiles.getChild("cond", 0)).setValue("From: a");
    ((DisplayField) tiles.getChild("cond", 1)).setValue("To: b");

    // The tile index must be reset before nextTile; each step moves to the next tile, whose value
    // getDisplayFieldValue then reads.
    tiles.resetTileIndex();
    assertTrue(tiles.nextTile());
    assertEquals("From: a", tiles.getDisplayFieldValue("cond"));
    assertTrue(tiles.nextTile());
    assertEquals("To: b", tiles.getDisplayFieldValue("cond"));
    // On the second tile the qualified name carries its index, [1].
    assertEquals("Page.rows[1].cond", tiles.getChild("cond").getQualifiedName());
    // No third tile, so nextTile returns false.
    assertFalse(tiles.nextTile());
  }

  @Test
  public void checkBoxMapsCheckedAndUnchecked() throws Exception {
    // Checked posts "T", unchecked "F", and the box starts unchecked.
    Page page = new Page("Page", name -> new CheckBox(null, name, "T", "F", false),
        "share", CheckBox.class);
    CheckBox box = (CheckBox) page.getChild("share");
    assertFalse(box.isChecked());
    // Posting the checked value "T" checks the box.
    page.mapRequestParameters(request(Map.of("Page.share", new String[] {"T"})));
    assertTrue(box.isChecked());
    // an unchecked box posts only its false value, under the ".jato_boolean" companion name
    page.mapRequestParameters(request(Map.of("Page.share.jato_boolean", new String[] {"F"})));
    // Only the companion parameter arrives, with "F", so the box is unchecked.
    assertFalse(box.isChecked());
  }
}
