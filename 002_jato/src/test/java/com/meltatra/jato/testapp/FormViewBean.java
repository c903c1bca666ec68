/*
 * The view bean behind /test/Form, displayed through form.jsp: the constructor registers five
 * children and createChild builds each on demand with its initial value. beginDisplay and
 * beginSecretDisplay run while the JSP renders, and handleSendRequest runs when the send button is
 * posted. The page session attribute "visit" is set on the first display and read on the later
 * post, so the form must carry the page session back.
 */
package com.meltatra.jato.testapp;

import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;

/**
 * The page of TagPageTest (/test/Form, form.jsp): a greeting, a name, a color and a send button.
 */
public class FormViewBean extends ViewBeanBase {
    public FormViewBean() {
        // forwardTo with no argument displays this URL.
        setDefaultDisplayURL("/form.jsp");
        registerChild("greeting", StaticTextField.class);
        registerChild("userName", TextField.class);
        registerChild("color", ComboBox.class);
        registerChild("secret", StaticTextField.class);
        registerChild("send", Button.class);
    }

    protected View createChild(String name) {
        if (name.equals("greeting")) {
            return new StaticTextField(this, name, "Hello <world>");
        } else if (name.equals("userName")) {
            return new TextField(this, name, "Ann");
        } else if (name.equals("color")) {
            ComboBox color = new ComboBox(this, name, "green");
            // Labels and values pair by position, so "Red" submits "red".
            color.setOptions(new OptionList(new String[] {"Red", "Green"}, new String[] {"red", "green"}));
            return color;
        } else if (name.equals("secret")) {
            return new StaticTextField(this, name, "hidden text");
        }
        // Any other name, here only "send", gets a button labelled "Send".
        return new Button(this, name, "Send");
    }

    public void beginDisplay(DisplayEvent event) {
        // Set only when absent, so later displays keep "first visit".
        if (getPageSessionAttribute("visit") == null) {
            setPageSessionAttribute("visit", "first visit");
        }
        ((JspDisplayEvent) event).getPageContext().getRequest().setAttribute("shown", "yes");
    }

    /**
     * Returning false hides the secret field from the page.
     */
    public boolean beginSecretDisplay(ChildDisplayEvent event) {
        return false;
    }

    /**
     * The greeting becomes, for example, "Hi Bob, first visit", and forwardTo shows the same page
     * again.
     */
    public void handleSendRequest(RequestInvocationEvent event) {
        setDisplayFieldValue("greeting", "Hi " + getDisplayFieldValue("userName")
            + ", " + getPageSessionAttribute("visit"));
        forwardTo();
    }
}
