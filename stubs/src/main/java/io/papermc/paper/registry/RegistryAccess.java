package io.papermc.paper.registry; public class RegistryAccess {}
