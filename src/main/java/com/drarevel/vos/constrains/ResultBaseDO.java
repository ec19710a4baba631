package com.drarevel.vos.constrains;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a server call: the module it returned, or the error messages that stopped it.
 */
public class ResultBaseDO<T> {
	private T module;
	private List<String> errors = new ArrayList<String>();

	public void addError(String error) {
		errors.add(error);
	}

	public void addErrors(List<String> errorList) {
		errors.addAll(errorList);
	}

	/**
	 * True while no error has been added.
	 */
	public boolean isSuccess() {
		return errors.isEmpty();
	}

	/**
	 * The error messages, one per line, for a toast.
	 */
	public String getErrorStr() {
		StringBuilder sb = new StringBuilder();
		for (String error : errors) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(error);
		}
		return sb.toString();
	}

	public T getModule() {
		return module;
	}

	public void setModule(T module) {
		this.module = module;
	}
}
