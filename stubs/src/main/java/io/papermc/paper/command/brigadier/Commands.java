package io.papermc.paper.command.brigadier; public class Commands {}
