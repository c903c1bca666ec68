package com.sun.uwc.calclient;

import com.meltatra.jato.CompleteRequestException;
import com.meltatra.jato.taglib.DisplayFieldTagBase;
import com.meltatra.jato.util.HtmlUtil;
import com.meltatra.jato.util.NonSyncStringBuffer;
import com.meltatra.jato.view.DisplayField;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.util.UWCUtils;

import javax.servlet.jsp.JspException;

/**
 * @uwc.override
 */

public class UWCStaticTextFieldTag extends DisplayFieldTagBase
{
    private static final String LT = "&lt;";
	private static final String GT = "&gt;";
	private static final String BR = "<br>";
	
    /**
     * Start of tag. Will reset tag state.
     */
    public int doStartTag()
        throws JspException
    {
        reset();

        return SKIP_BODY;
    }

    /**
     * End of tag. Will get view value and write formatted output.
     */
    public int doEndTag()
        throws JspException
    {
        try {
            //  Controlled by the beginDisplay/endDisplay event fired on view
            if (fireBeginDisplayEvent()) {
                // Search for the child in the parent container view
                View child = getParentContainerView().getChild(getName());

                // Validate child class type
                checkChildType(child, DisplayField.class);

                // Get field value from child and use default if not available
                Object objValue = ((DisplayField)child).getValue();
                if (objValue == null) {
                    objValue = getDefaultValue();
                }

                // Abstracted formatting operation, get formatted value as String
                String stringValue;
                if ( objValue != null ) {
                    
                    if ( UWCApplicationHelper.getRenderHTML() ) {
                        stringValue = UWCEscape (objValue.toString());
                    } else {
                    	stringValue = HtmlUtil.escape(objValue.toString());
                    }
                    
                    stringValue = stringValue.replaceAll("\n", "<br>");
                    
                } else {
                    stringValue = "";
                }

                // End display event and get result
                stringValue = fireEndDisplayEvent(stringValue);

                // Write output only if not null
                if (stringValue != null) {
                    writeOutput(stringValue);
                }
            }

            // Continue
            return EVAL_PAGE;
        } catch (CompleteRequestException ce) {
            //  Record that a display event completed the request
            getRequestContext().getRequest().setAttribute(
                ViewBeanBase.DISPLAY_EVENT_COMPLETED_REQUEST_ATTRIBUTE_NAME, ce);
            return SKIP_PAGE;
        }
    }
    
    private String UWCEscape(String in) {
    
    	NonSyncStringBuffer output = new NonSyncStringBuffer();
		char c;
		
		boolean bracket = false;
		
		for(int i = 0; i < in.length(); i++) {
			
			c = in.charAt(i);
			
			switch (c) {
				
				case '<':
					
					int tagEnd = in.indexOf('>', i + 1);
					if ( UWCUtils.isScriptTag(in.substring(i + 1, (tagEnd < 0) ? in.length() : tagEnd)) ) {
					
						bracket = true;
						output.append(LT);	
					} else {
					
						output.append(c);
					}
					break;
					
				case '>':
					
					if (bracket) {
						bracket = false;
						output.append (GT);
					} else {
						
						output.append(c);
					}
					
					break;
					
				default:
					
					output.append(c);
					break;
			}
		}
		
		return output.toString();
    }
}
