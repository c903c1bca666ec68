/*
 * The view bean named "Order" used by ApplicationServletBaseTest: its children are qualified with
 * "Order.", it is displayed through /display, and each button posted runs a handle method named
 * after it. Save counts saves in the page session, Leave writes the response itself and ends the
 * request with CompleteRequestException, and the nested CartView handles its own Empty button but
 * changes and displays the parent page.
 */
package com.meltatra.jato.testapp;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.StaticTextField;
import com.meltatra.jato.view.html.TextField;

import java.io.IOException;

/**
 * The page /test/Order of the test module: a text field, a result field,
 * two buttons and a pagelet with a button of its own.
 */
public class OrderViewBean extends ViewBeanBase {

    public OrderViewBean() {
        // The name "Order" is the prefix of every parameter, as in "Order.item".
        super("Order");
        setDefaultDisplayURL("/display");
        registerChild("item", TextField.class);
        registerChild("result", StaticTextField.class);
        registerChild("save", Button.class);
        registerChild("leave", Button.class);
        registerChild("cart", CartView.class);
    }

    protected View createChild(String name) {
        if (name.equals("item")) {
            return new TextField(this, "item", "");
        } else if (name.equals("result")) {
            return new StaticTextField(this, "result", "new");
        } else if (name.equals("cart")) {
            return new CartView(this, "cart");
        }
        // Only "save" and "leave" reach here, each a button labelled with its own name.
        return new Button(this, name, name);
    }

    public void handleSaveRequest(RequestInvocationEvent event) {
        Integer count = (Integer) getPageSessionAttribute("count");
        // No stored count means the first save, so 1; a returned page session holding 1 gives 2.
        count = Integer.valueOf(count == null ? 1 : count.intValue() + 1);
        // Stored before forwardTo so the page session printed on display includes it.
        setPageSessionAttribute("count", count);
        setDisplayFieldValue("result", "saved " + getDisplayFieldValue("item") + " " + count);
        forwardTo();
    }

    public void handleLeaveRequest(RequestInvocationEvent event) throws IOException {
        // the handler answers itself, the response is not committed yet
        event.getRequestContext().getResponse().getWriter().print("left");
        // Ends the request without a forward, so the text written above is the whole response.
        throw new CompleteRequestException();
    }

    /**
     * A pagelet handling its own button.
     */
    public static class CartView extends RequestHandlingViewBase {

        public CartView(View parent, String name) {
            super(parent, name);
            registerChild("empty", Button.class);
        }

        protected View createChild(String name) {
            return new Button(this, name, name);
        }

        public void handleEmptyRequest(RequestInvocationEvent event) {
            // The cast ties CartView to an OrderViewBean parent.
            OrderViewBean page = (OrderViewBean) getParent();
            page.setDisplayFieldValue("result", "emptied");
            // Forwards through the event's request context to display the parent page.
            page.forwardTo(event.getRequestContext());
        }
    }
}
