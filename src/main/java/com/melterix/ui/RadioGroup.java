package com.melterix.ui;

import calrarel.CalraRel;

public class RadioGroup {
	public CheckBox selected = null;
	
	static {
		CalraRel.classLoaded("com.melterix.a.g");
	}
	
	/**
	 * Only members may be selected; null clears the selection.
	 */
	public void setSelected(CheckBox item) {
		// An item cannot be a part of more than one group. Only assign items if the groups match
		if (item != null && item.group != this) {
			return;
		}
		
		CheckBox oldSelected = selected;
		selected = item;
		
		// The previous box is unchecked only if it still belongs to this group.
		if (oldSelected != null && oldSelected != item && oldSelected.group == this) {
			oldSelected.checked = false;
		}
		
		if (item != null && oldSelected != item && !item.checked) {
			item.checked = true;
		}
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("com.melterix.a.g");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
}
