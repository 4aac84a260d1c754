package io.papermc.paper.command.brigadier.argument.resolvers; public class PlayerProfileListResolver {}
