package com.meltatra.jato.view.html2;

import com.meltatra.jato.view.BasicChoiceDisplayFieldComponentInfo;

/**
 * Design-time info of the list box component; its package bundle holds the list box texts that
 * DataDrivenListBoxComponentInfo reads.
 */
public class ListBoxComponentInfo extends BasicChoiceDisplayFieldComponentInfo {
}
