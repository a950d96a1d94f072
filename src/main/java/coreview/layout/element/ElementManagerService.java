package coreview.layout.element;

/**
 * Source of the web elements of a layout, handed to the layout tags.
 */
public interface ElementManagerService {

    /**
     * The element of this name, or an empty WebElement (no name) when there is none: the layout
     * tags read required elements without a null check.
     */
    WebElement getWebElement(String name);
}
