package com.ellelix.android;

/**
 * Simple value class to store information about a category of permissions.
 */
public class CategoryInfo {
    /** The display title of the category. */
    public String title;
    /** The description of the category. */
    public String description;
    /** The icon names for the category. 0: yellow; 1: orange; 2: red. */
    public String[] iconNames;
    /** The severity level of this category. */
    public int severity;

    /**
     * Create a new category with a title, description and icon names.
     * 
     * @param aTitle
     *            the title.
     * @param aDescription
     *            the description.
     * @param aYellowIcon
     *            the icon name of the low severity permission of the category.
     * @param aOrangeIcon
     *            the icon name of the medium severity permission of the category.
     * @param aRedIcon
     *            the icon name of the high severity permission of the category.
     * @param aSeverity
     *            the severity level.
     */
    public CategoryInfo(final String aTitle, final String aDescription, final String aYellowIcon, final String aOrangeIcon, final String aRedIcon,
            final int aSeverity) {
        title = aTitle;
        description = aDescription;
        // The array order is fixed: index 0 is yellow, 1 is orange and 2 is red.
        iconNames = new String[] { aYellowIcon, aOrangeIcon, aRedIcon };
        // This value is independent of severityLevel; init passes values from 1 to 6.
        severity = aSeverity;
    }
}
