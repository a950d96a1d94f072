package corelogic.transform;

/**
 * A transformer that writes XML.
 */
public interface XmlTransformer extends Transformer
{
}
