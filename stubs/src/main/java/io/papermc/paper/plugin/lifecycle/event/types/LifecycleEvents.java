package io.papermc.paper.plugin.lifecycle.event.types; public class LifecycleEvents {}
