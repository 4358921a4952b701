package com.altenex.flowix.jbplugin.data

//TreeObjects sealed object
sealed interface TreeObject
