package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The content packages the server offers for the app.
 */
public class PackageConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ContentPackage> packages = new ArrayList<ContentPackage>();

	public List<ContentPackage> getPackages() {
		return packages;
	}
}
