// Stand-in for the YAML plugin's API (not the IDE's code): the syntax tree of a YAML file, built with SnakeYAML.
package org.jetbrains.yaml.psi

import com.intellij.psi.PsiElement
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import java.io.StringReader

/**
 * Children here are the mapping key-value pairs themselves, flattened through sequences, unlike
 * the YAML plugin, whose document holds one top-level YAMLValue such as a YAMLMapping.
 */
class YAMLDocument private constructor(override val textOffset: Int, override val children: Array<PsiElement>) : PsiElement {
    companion object {
        internal fun parse(text: String): List<YAMLDocument> =
            Yaml().composeAll(StringReader(text)).map { YAMLDocument(it.startMark.index, elements(it, text)) }

        /** Key-value pairs of mappings, found through sequences too. */
        private fun elements(node: Node, text: String): Array<PsiElement> = when (node) {
            is MappingNode -> node.value.map {
                val value = it.valueNode
                val valueText = (value as? ScalarNode)?.value ?: text.substring(value.startMark.index, value.endMark.index)
                YAMLKeyValue((it.keyNode as? ScalarNode)?.value ?: "", valueText, it.keyNode.startMark.index, elements(value, text))
            }.toTypedArray()
            is SequenceNode -> node.value.flatMap { elements(it, text).asList() }.toTypedArray()
            else -> emptyArray()
        }
    }
}

class YAMLKeyValue internal constructor(
    val keyText: String,
    val valueText: String,
    override val textOffset: Int,
    override val children: Array<PsiElement>,
) : PsiElement
