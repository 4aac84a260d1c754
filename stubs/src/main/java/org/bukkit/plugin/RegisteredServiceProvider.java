package org.bukkit.plugin; public class RegisteredServiceProvider {}
