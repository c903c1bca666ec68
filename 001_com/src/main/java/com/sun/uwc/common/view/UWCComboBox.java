/*
 * Provides a combo box that can display its options under labeled groups. Groups are encoded
 * inside the flat OptionList as marker options: the value "optgroupbegin" (labelled with the group
 * name) opens a group and "optgroupend" closes it. The array-taking constructors and
 * addOptionsandGroups wrap each sublist in such a pair, and getHTML turns the markers back into
 * OPTGROUP tags while emitting every other option as an OPTION element. The group names must be
 * stored before createOptions runs, which is why those constructors call setOptGroups first.
 */
package com.sun.uwc.common.view;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.view.ContainerView;
import com.meltatra.jato.view.DisplayFieldDescriptor;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.html.ComboBox;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;

/**
 * <code>ComboBox</code> is an select dropdown list that supports a default
 * selection value that can be rendered as the first choice in the list with an
 * associated label.
 */
public class UWCComboBox extends ComboBox {

    /**
     * Group labels parallel to the OptionList array given to createOptions; entry i names list i,
     * so this array needs at least as many entries as there are lists.
     */
    private String [] optGroupNames = null;

    public UWCComboBox(ContainerView parent, String name, Object defaultValue) {
        super(parent, name, defaultValue);
    }

    public UWCComboBox(ContainerView parent, String name, Object defaultValue, OptionList options) {
        this(parent, name, defaultValue);
        setOptions(options);
    }

    public UWCComboBox(ContainerView parent, String name, String label, Object valueIfNoneSelected) {
        super(parent, name, label, valueIfNoneSelected);
    }

    public UWCComboBox(ContainerView parent, String name, String label, Object valueIfNoneSelected,
                        OptionList[] options, String [] optionLabels) {
        this(parent, name, label, valueIfNoneSelected);
		// Must precede createOptions, which reads optGroupNames; reversing the order would
		// dereference a null array.
		setOptGroups(optionLabels);
        setOptions(createOptions(options));
    }

    public UWCComboBox(View parent, Model model, String name, Object defaultValue) {
        super(parent, model, name, defaultValue);
    }

    public UWCComboBox(View parent, Model model, String name, Object defaultValue,
                       OptionList[] options, String [] optionLabels) {
        this(parent, model, name, defaultValue);
		setOptGroups(optionLabels);
        setOptions(createOptions(options));
    }

    public UWCComboBox(View parent, Model model, String name, String label, Object valueIfNoneSelected) {
        super(parent, model, name, label, valueIfNoneSelected);
    }

    public UWCComboBox(View parent, Model model, String name, String label, Object valueIfNoneSelected,
                         DisplayFieldDescriptor descriptor) {
        super(parent, model, name, label, valueIfNoneSelected, descriptor);
    }

    public UWCComboBox(View parent, Model model, String name, String label, Object valueIfNoneSelected,
                         OptionList[] options, String [] optionLabels, DisplayFieldDescriptor descriptor) {
        this(parent, model, name, label, valueIfNoneSelected, descriptor);
		setOptGroups(optionLabels);
        setOptions(createOptions(options));
    }

	public String getHTML() {
		// Stays true unless some option's value is selected; it decides whether the none-selected
		// entry is marked.
		boolean noneSelected = true;
		String optionsHtml = "";
		boolean isSelected;
		String opValue= "<SELECT NAME=\"" + getQualifiedName() + "\" SIZE=1 >";
		String optGroupBegin = "optgroupbegin";
		String optGroupEnd = "optgroupend";
		Option[] theOptions = getOptions().toOptionArray();

		// Options whose value is a group marker become <OPTGROUP> tags.
		for (int i = 0; i < theOptions.length; i++) {
			isSelected = isSelected(theOptions[i].getValue());
			if (isSelected) {
				noneSelected = false;
			}
			// A marker is recognized by its value alone, so an ordinary option whose value is
			// "optgroupbegin" or "optgroupend" would also become a group tag.
			if (optGroupBegin.equals(theOptions[i].getValue())) {
				optionsHtml += "<OPTGROUP LABEL=\"" + HtmlUtil.escape(theOptions[i].getLabel()) + "\"" + ">";
			} else if (optGroupEnd.equals(theOptions[i].getValue())) {
				optionsHtml += "</OPTGROUP>";
			} else {
				// The value has only its quotes escaped for the attribute, while the label is
				// fully HTML-escaped as element text.
				optionsHtml += "<OPTION VALUE=\"" + HtmlUtil.escapeQuotes(theOptions[i].getValue()) + "\"" +
					((isSelected)?" SELECTED ":"")+">" + HtmlUtil.escape(theOptions[i].getLabel());
			}
		} 
		// The none-selected entry is prepended so it appears first, before any group.
		String stringForNoneSelected = getNoneSelectedHtmlString(noneSelected);
        optionsHtml = stringForNoneSelected + optionsHtml;
        String html = opValue + optionsHtml + "</SELECT>";
        return(html);
	}

	/**
	 * Appends ol as one more group named optgroupName after the existing options, creating and
	 * installing an empty list first if none is set. Both markers carry the group name, though
	 * getHTML ignores the end marker's label.
	 */
	public void addOptionsandGroups(OptionList ol, String optgroupName) {
		OptionList optlist=getOptions();
		if (optlist == null) {
			optlist=new OptionList();
			setOptions(optlist);
		}

		optlist.add(new Option(optgroupName, "optgroupbegin"));
		for (int i=0; i<ol.size(); i++) {
			optlist.add(ol.get(i));
		}
		optlist.add(new Option(optgroupName, "optgroupend"));
	}

    /**
     * Example: two lists with names {"A","B"} yield begin(A), A's options, end, begin(B), B's
     * options, end. End markers get an empty label because only the value is checked when
     * rendering.
     */
    private OptionList createOptions(OptionList[] options) {
        OptionList optionList = new OptionList();
        int optListSize = 0;
        String optGroupBegin = "optgroupbegin";
        String optGroupEnd = "optgroupend";
        for (int i=0; i<options.length; i++) {
            optionList.add(new Option(optGroupNames[i], optGroupBegin));
            for (int j=0; j<options[i].size(); j++) {
                optionList.add(options[i].get(j));
            }
            optionList.add(new Option("", optGroupEnd));
        }
        return optionList;
    }

    private void setOptGroups(String [] optGroupNames) {
        this.optGroupNames = optGroupNames;
    }
};
