package io.papermc.paper.command.brigadier.argument; public class ArgumentTypes {}
